/*
 * Declares an empty final class with no fields or methods, so it carries no behavior.
 */
package location_tracker;

public final class LocationTrackingPlay$$ExternalSyntheticBackport0 {
}
