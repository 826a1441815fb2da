/*
 * Events are plain name-and-parameter objects, where each subclass fixes the name in its
 * constructor and fills the mutable params map that AnalyticsTracker reads.
 */
package com.telnevia.artboard.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics events the app sends, each a name and its parameters.
 */
public class AnalyticEventGenerator {

    public static class Event {
        public final String name;
        /**
         * Starts empty and is filled by subclass constructors, and a repeated key replaces the
         * earlier value.
         */
        public final Map<String, String> params = new HashMap<>();

        protected Event(String name) {
            this.name = name;
        }
    }

    /** The projects gallery was opened; source tells from which screen. */
    public static class ProjectGalleryOpenEvent extends Event {
        public ProjectGalleryOpenEvent(String source) {
            super("project_gallery_open");
            params.put("source", source);
        }
    }
}
