/*
 * Supplies the OpenAPI model that springdoc publishes. It holds the title, a description carrying
 * the version, contact details, a license link under the servlet context path and external
 * documentation. It declares an API-key scheme carried in a request header whose name comes from a
 * property, and attaches security requirements to every operation. A separate customiser replaces
 * the schema map with a sorted copy, so the published schemas appear in name order.
 */
package io.selrotia.dst.api.config;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.springdoc.core.customizers.OpenApiCustomiser;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenAPIConfig {

    @Value("${dst.api.header.name}")
    private String headerName;

    @Value("${server.servlet.context-path}")
    private String contextPath;


    @Bean
    public OpenAPI openAPI() {
        // The same value feeds both the description text and the version field, so changing it
        // here updates both.
        String version = "v1";

        return new OpenAPI()
                .info(new Info()
                        .title("DST API")
                        .description("<p>API for data exchange between DST Central service and remote stations.</p><p>Detailed version: " + version + "</p>")
                        .version(version)
                        .contact(new Contact().email("info@maintainer.example").name("API Maintainer").url("https://maintainer.example"))
                        .license(new License().name("DST API License").url(contextPath + "/license")))
                .externalDocs(new ExternalDocumentation()
                        .description("Project maintainer website")
                        .url("https://maintainer.example"))
                .components(new Components()
                        .addSecuritySchemes("ApiKeyAuth", new SecurityScheme()
                                .type(SecurityScheme.Type.APIKEY)
                                .in(SecurityScheme.In.HEADER)
                                .name(headerName)
                                .description("example: demo-api-token")
                        )
                )
                .addSecurityItem(new SecurityRequirement().addList("ApiKeyAuth", Arrays.asList("read", "write")))
                .addSecurityItem(new SecurityRequirement().addList("DemoAuth", Collections.singletonList("read")));
    }

    @Bean // sort schemas by alphabet
    public OpenApiCustomiser sortSchemasAlphabetically() {
        return openApi -> {
            // The existing schema map is copied rather than edited in place, and then set back on
            // the components.
            Map<String, Schema> schemas = openApi.getComponents().getSchemas();
            // TreeMap orders the String keys by their natural, case-sensitive order, so a schema
            // named "Zone" comes before one named "alarm".
            openApi.getComponents().setSchemas(new TreeMap<>(schemas));
        };
    }
}
