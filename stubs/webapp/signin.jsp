<%-- Stand-in for the wider site's sign-in, which is not here: /signin.jsp?email=... puts that user
     (UserDAO.selectByEmail, null for an unknown email) into the session as "user". Served by mvn jetty:run only. --%>
<%@ page contentType="text/plain" import="com.renvalor.dao.UserDAO" %><%
    session.setAttribute("user", new UserDAO().selectByEmail(request.getParameter("email")));
%>signed in: <%= session.getAttribute("user") != null %>
