/*
 * Configures Spring Security for the API as stateless: no HTTP session, CSRF protection off, and
 * failed authentication answered by the custom entry point. A fixed list of path patterns
 * (console, webapp, docs, swagger, status, favicon, version, license, and the v1 resource and
 * public endpoints) is open to everyone, and every other request must be authenticated.
 * ApiKeyFilter is placed before HeaderWriterFilter, so it runs early in the chain, ahead of the
 * authorization check. Remember-me is forced on for every login, and its cookie name, validity and
 * key come from properties. Method-level pre/post annotations are enabled.
 */
package io.selrotia.dst.api.config;

import io.selrotia.dst.api.security.ApiKeyFilter;
import io.selrotia.dst.api.security.DstAuthenticationEntryPoint;
import io.selrotia.dst.commons.context.ApiContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.header.HeaderWriterFilter;

@Configuration
@EnableWebSecurity
@PropertySource(value = {"classpath:application.properties"})
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig extends WebSecurityConfigurerAdapter implements ApiContext {

    /**
     * Remember me token name
     */
    @Value("${dst.api.cookie.name}")
    private String cookieName;

    /**
     * Remember me token cookie age
     */
    @Value("${dst.api.cookie.age}")
    private Integer cookieValidity;

    /**
     * Remember me cookie key
     */
    @Value("${dst.api.cookie.key}")
    private String cookieKey;

    private final ApiKeyFilter apiKeyFilter;

    private final DstAuthenticationEntryPoint authenticationEntryPoint;

    // The filter and the entry point are injected through the constructor and kept final, so both
    // are set before configure runs.
    public SecurityConfig(ApiKeyFilter apiKeyFilter,
                          DstAuthenticationEntryPoint authenticationEntryPoint) {
        super();
        this.apiKeyFilter = apiKeyFilter;
        this.authenticationEntryPoint = authenticationEntryPoint;
    }

    @Override
    @Order(1)
    protected void configure(final HttpSecurity http) throws Exception {
        http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
        // Matchers are checked in the order they are declared and the first match wins. A new
        // public path must therefore be added before anyRequest().authenticated(), or that rule
        // will demand authentication for it. Inside one path segment, "/swagger**" acts as a
        // wildcard: it matches "/swagger-ui.html" but not deeper paths such as
        // "/swagger-ui/index.html". The cookie validity is given in seconds, so a value of 86400
        // keeps the token for one day.
        http.csrf()
                .disable()
                .exceptionHandling()
                .authenticationEntryPoint(authenticationEntryPoint)
                .and()
                .sessionManagement()
                .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .authorizeRequests()
                .antMatchers("/console/**").permitAll()
                .antMatchers("/webapp/**").permitAll()
                .antMatchers("/docs/**").permitAll()
                .antMatchers("/docs.html").permitAll()
                .antMatchers("/swagger-ui.html").permitAll()
                .antMatchers("/swagger**").permitAll()
                .antMatchers("/status/**").permitAll()
                .antMatchers("/favicon.ico").permitAll()
                .antMatchers("/version/**").permitAll()
                .antMatchers("/license/**").permitAll()
                .antMatchers("/v1/resource/**").permitAll()
                .antMatchers("/v1/public/**").permitAll()
                .and()
                .addFilterBefore(apiKeyFilter, HeaderWriterFilter.class).authorizeRequests()
                // Protect all other requests
                .anyRequest().authenticated()
                .and()
                .rememberMe().alwaysRemember(true).tokenValiditySeconds(cookieValidity)
                .rememberMeCookieName(this.cookieName)

                .key(cookieKey);

    }

    // The body is empty, so no paths are ignored at the web level and every request passes through
    // the filter chain configured above.
    @Override
    public void configure(final WebSecurity web) throws Exception {
    }
}
