package app.schedule;

/** Receives the sign-in provider picked in the provider dialog ("google" or "apple"). */
public interface ScheduleTask {
    void onProviderSelected(String provider);
}
