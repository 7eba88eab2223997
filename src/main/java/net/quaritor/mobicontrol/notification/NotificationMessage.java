/*
 * An immutable value that can be built only through its nested Builder, since the constructor is
 * private; NotificationMessageManager reads it to post a notification. The three flags start false
 * and can only be switched on, and message and intent stay null unless set. Each build() copies
 * the builder's current fields into a new instance, so later builder calls never alter a message
 * already built.
 */
package net.quaritor.mobicontrol.notification;

import android.content.Intent;

/**
 * A notification for the user: its text, the screen it opens, and whether it cancels itself when
 * tapped, sounds and vibrates.
 */
public final class NotificationMessage {
    private final String message;
    private final Intent intent;
    private final boolean autoCancel;
    private final boolean sound;
    private final boolean vibration;

    private NotificationMessage(final Builder builder) {
        message = builder.message;
        intent = builder.intent;
        autoCancel = builder.autoCancel;
        sound = builder.sound;
        vibration = builder.vibration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getMessage() {
        return message;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public boolean hasSound() {
        return sound;
    }

    public boolean hasVibration() {
        return vibration;
    }

    /**
     * Mutable and chainable: each setter returns the same builder, so calls compose as
     * builder().withMessage(text).withSound().build().
     */
    public static final class Builder {
        private String message;
        private Intent intent;
        private boolean autoCancel;
        private boolean sound;
        private boolean vibration;

        public Builder withMessage(final String message) {
            this.message = message;
            return this;
        }

        public Builder withIntent(final Intent intent) {
            this.intent = intent;
            return this;
        }

        /**
         * Nothing turns the flag back off, so every later build from this builder keeps it.
         */
        public Builder autoCancel() {
            autoCancel = true;
            return this;
        }

        public Builder withSound() {
            sound = true;
            return this;
        }

        public Builder withVibration() {
            vibration = true;
            return this;
        }

        public NotificationMessage build() {
            return new NotificationMessage(this);
        }
    }
}
