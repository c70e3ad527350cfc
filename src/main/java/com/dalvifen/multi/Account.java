/*
 * Plain data for one account; AccountStore fills and saves these fields, and displayName falls
 * back to id.
 */
package com.dalvifen.multi;

/** 一个已登录账号：token 为空表示未登录，valid 记录上次检查的结果。 */
public class Account {
    public String id = "", name = "", token = "";
    public boolean valid;

    /** 有名字用名字，没有就用 id */
    public String displayName() { return name == null || name.isEmpty() ? id : name; }
}
