package com.brivedex.nimsecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers with who logged in: toJson() of a UserPrincipal, or a ProbePrincipal's name and access
 * level; then, on a second line, which of Constants' Perm* roles, SDP and the ACL's entries the
 * user is in.
 */
public class WhoAmIServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        NimPrincipal p = (NimPrincipal) req.getUserPrincipal();
        List<String> roles = new ArrayList<String>(Arrays.asList(Constants.PermLoggedInUser,
                Constants.PermManagerGui, Constants.PermManagerScript, Constants.PermNimbusRead,
                Constants.PermNimbusWrite, Constants.PermNimbusAdmin, Constants.PermNimbusSuper, "SDP"));
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        if (p instanceof UserPrincipal) {
            out.println(((UserPrincipal) p).toJson());
            roles.addAll(((UserPrincipal) p).getAclPermissions().keySet());
        } else {
            out.println(p.getName() + " " + p.getAccessLevel());
        }
        List<String> granted = new ArrayList<String>();
        for (String role : roles) {
            if (req.isUserInRole(role)) {
                granted.add(role);
            }
        }
        out.println(granted);
    }
}
