// Stand-in for com.tbruyelle.rxpermissions.Permission (RxPermissions for rx 1, served by no
// registry here): one runtime permission and whether the app holds it.
package com.tbruyelle.rxpermissions;

public class Permission {

    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
