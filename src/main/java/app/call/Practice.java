package app.call;

// One practice suggestion: a phrase in the learning language and its meaning.
public record Practice(String phrase, String meaning)
{
}
