<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map" %>
<html>
<body>
<h1>Protected page</h1>
<p>SM_PERSONALIZATION, the response attributes of the signed-on user:</p>
<ul>
<% Map<?, ?> personalization = (Map<?, ?>) request.getAttribute("SM_PERSONALIZATION");
   if (personalization != null) {
     for (Map.Entry<?, ?> entry : personalization.entrySet()) { %>
  <li><%= entry.getKey() %> = <%= entry.getValue() %></li>
<%   }
   } %>
</ul>
</body>
</html>
