// Stand-in for the U8 framework: a real-name (anti-addiction) query result.
package com.u8.sdk.verify;

public class URealNameInfo {
    private int resultType;
    private boolean realname;
    private int age;

    public int getResultType() {
        return resultType;
    }

    public boolean isRealname() {
        return realname;
    }

    public int getAge() {
        return age;
    }
}
