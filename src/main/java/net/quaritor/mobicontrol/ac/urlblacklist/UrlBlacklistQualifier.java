package net.quaritor.mobicontrol.ac.urlblacklist;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Guice binding annotation that selects the Configuration injected into UrlBlacklistFeature.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface UrlBlacklistQualifier {
}
