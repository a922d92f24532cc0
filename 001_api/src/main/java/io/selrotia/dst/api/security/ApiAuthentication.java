/*
 * Represents a request authenticated by an API key. The key serves as both name and principal, and
 * the authorities are held in a private mutable list. The object always reports itself
 * authenticated and refuses any change to that flag.
 */
package io.selrotia.dst.api.security;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class ApiAuthentication<T extends GrantedAuthority> implements Authentication {
    private final String key;
    private Object userCredential;
    private List<T> authorities;

    public ApiAuthentication(String key, List<T> authorities) {
        // The list is copied into a LinkedList so that addAuthority can append to it even when the
        // caller passes an immutable list such as Collections.singletonList.
        this.authorities = new LinkedList<>(authorities);
        this.key = key;
    }

    void addAuthority(T authority) {
        this.authorities.add(authority);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Returns the live list, so authorities added later through addAuthority show up here.
        return this.authorities;
    }

    @Override
    public Object getCredentials() {
        return this.userCredential;
    }

    void setUserCredentials(Object credentials) {
        this.userCredential = credentials;
    }

    @Override
    public Object getDetails() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return this.getName();
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        // Throws for false as well as true, so the authenticated state stays fixed at true.
        throw new IllegalArgumentException();
    }

    @Override
    public String getName() {
        return this.key;
    }

}
