/*
 * Identifies who speaks; held by Line.speaker and Call.speaker.
 */
package app.callflow.state;

public enum Speaker
{
    MIKA, 
    REN, 
    USER;
}
