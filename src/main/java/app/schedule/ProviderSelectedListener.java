package app.schedule;

/** Receives the sign-in provider picked in the provider dialog ("google" or "apple"). */
public interface ProviderSelectedListener {
    void onProviderSelected(String provider);
}
