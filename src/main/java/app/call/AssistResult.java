package app.call;

// One assist outcome: an annotate request fills translation, a practice request fills practice.
public record AssistResult(Translation translation, Practice practice)
{
}
