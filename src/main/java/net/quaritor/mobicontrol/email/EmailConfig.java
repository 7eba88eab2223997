/*
 * Only an id is required of a configuration; FeatureNotifier reports failures by that id.
 */
package net.quaritor.mobicontrol.email;

/**
 * An e-mail account configuration the management server sent.
 */
public interface EmailConfig {
    String getId();
}
