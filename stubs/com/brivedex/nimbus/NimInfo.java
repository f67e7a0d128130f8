/*
 * Stand-in for the Nimbus SDK's NimInfo: the name, version and company of this process's probe.
 */
package com.brivedex.nimbus;

public class NimInfo {

    private static final NimInfo instance = new NimInfo();

    private String probeName;
    private String version;
    private String companyName;

    public static NimInfo getInstance() {
        return instance;
    }

    public void setProbeName(String value) { probeName = value; }

    public void setVersion(String value) { version = value; }

    public void setCompanyName(String value) { companyName = value; }

    @Override
    public String toString() {
        return probeName + " " + version + " " + companyName;
    }
}
