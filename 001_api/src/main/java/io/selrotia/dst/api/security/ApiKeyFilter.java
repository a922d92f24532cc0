/*
 * Servlet filter, run once per request, that reads an API key from a configured header and checks
 * it against the stored records. When the key matches an enabled record, it puts an
 * ApiAuthentication holding the API_KEY authority into the security context and increments that
 * record's hit counter. A request without the header, or with an unknown or disabled key, passes
 * on unauthenticated, and later security rules decide what happens to it. The filter chain is
 * continued in every case.
 */
package io.selrotia.dst.api.security;

import io.selrotia.dst.commons.domain.entity.Auth;
import io.selrotia.dst.commons.domain.repository.AuthRepository;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class ApiKeyFilter extends OncePerRequestFilter {

    @Value("${dst.api.header.name}")
    private String headerName;

    @Autowired
    private AuthRepository authRepository;

    @Override
    protected void doFilterInternal(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final FilterChain filterChain) throws ServletException, IOException {

        Map<String, String> map = SecurityUtils.getHeadersInfo(request);

        // The header name is lowercased before lookup, so the map from
        // SecurityUtils.getHeadersInfo must be keyed by lowercase names for a match to occur.
        if (map.containsKey(headerName.toLowerCase())) {
            String key = map.get(headerName.toLowerCase());

            // Matching ignores case, and disabled keys are treated the same as absent ones.
            Optional<Auth> optionalAuth = authRepository.findByKeyIgnoreCaseAndEnabledIsTrue(key);
            if (optionalAuth.isPresent()) {
                // The name stored in the authentication is the header value as sent, not the
                // spelling of the stored key.
                ApiAuthentication<SimpleGrantedAuthority> authentication =
                        new ApiAuthentication<>(key, Collections.singletonList(new SimpleGrantedAuthority(ApiAuthority.API_KEY)));
                SecurityContextHolder.getContext().setAuthentication(authentication);

                Auth auth = optionalAuth.get();
                // A null counter counts as 0, so the first hit stores 1. The record is saved on
                // every authenticated request.
                if (auth.getHits() == null) {
                    auth.setHits(0L);
                }
                auth.setHits(auth.getHits() + 1L);
                authRepository.save(auth);
            }

        }

        filterChain.doFilter(request, response);
    }
}
