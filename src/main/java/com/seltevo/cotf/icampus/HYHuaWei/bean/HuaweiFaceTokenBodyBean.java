/*
 * Nested field holders that mirror the JSON shape of an identity-token request. Auth holds an
 * identity and a scope. The identity carries a list of methods plus password.user, which holds a
 * name, a password and a domain. The scope holds a project id and a domain.
 */
package com.seltevo.cotf.icampus.HYHuaWei.bean;

import java.util.List;

/**
 * HY HUA WEI
 */
public class HuaweiFaceTokenBodyBean {


    public Auth auth;

    public static class Auth{

        public Identity identity;

        public Scope scope;
    }

    public static class Identity{

        public List<String> methods;

        public Password password;
    }

    public static class Password{
        public User user;
    }

    public static class User {

        public String name;

        public String password;

        public Domain domain;
    }

    public static class Domain{

        public String name;
    }

    public static class Scope{

        public Project project;

        public Domain domain;

    }

    public static class Project{

        public String id;
    }


}
