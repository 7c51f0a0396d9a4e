package com.zalveria.api;

import de.juplo.zalveria.api.model.Models;
import de.juplo.zalveria.api.storage.Storage;
import de.juplo.zalveria.api.transport.TransportConfiguration;

import java.net.URI;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * Serves Export and Upload over one Storage, so that what is uploaded is what is exported.
 */
@SpringBootApplication
public class Application
{
  /**
   * The one bean that is both the Source of Export and the Sink of Upload.
   */
  @Bean
  public Storage storage()
  {
    return new Storage();
  }

  /**
   * The source of a request without a source parameter.
   */
  @Bean
  public URI uri(@Value("${zalveria.source}") URI uri)
  {
    return uri;
  }

  /**
   * Bound as a map, named by their keys, since a map takes entries from every property source: a
   * source given on the command line joins those of application.properties.
   */
  @Bean
  public Collection<TransportConfiguration> sources(Environment environment)
  {
    return Binder.get(environment)
        .bind("zalveria.sources", Bindable.mapOf(String.class, TransportConfiguration.class))
        .get()
        .values();
  }

  @Bean
  public Models models(Collection<TransportConfiguration> sources)
  {
    return new Models(sources);
  }


  public static void main(String[] args)
  {
    SpringApplication.run(Application.class, args);
  }
}
