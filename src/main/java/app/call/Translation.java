package app.call;

// One annotation result: the translation and how to pronounce it.
// The pronunciation is "" when the returned guide was not valid.
public record Translation(String translation, String pronunciation)
{
}
