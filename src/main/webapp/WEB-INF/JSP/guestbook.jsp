<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The guest book page: GuestbookServlet puts user, logoutUrl and greetings on the request. --%>
<html>
<body>
    <p>Hello, <c:out value="${user.nickname}"/>! (<a href="<c:out value="${logoutUrl}"/>">sign out</a>)</p>
    <c:forEach var="greeting" items="${greetings}">
        <p><c:choose>
            <c:when test="${greeting.author == null}">An anonymous person wrote:</c:when>
            <c:otherwise><b><c:out value="${greeting.author.nickname}"/></b> wrote:</c:otherwise>
        </c:choose></p>
        <blockquote><c:out value="${greeting.content}"/></blockquote>
    </c:forEach>
    <form action="/sign" method="post">
        <div><textarea name="content" rows="3" cols="60"></textarea></div>
        <div><input type="submit" value="Post Greeting"/></div>
    </form>
</body>
</html>
