package app.call;

import java.util.function.Consumer;

// Passes one field of an assist result on to a consumer: 0 selects the practice, any other value the translation.
@SuppressWarnings({"rawtypes", "unchecked"})
public final class MappedConsumer implements Consumer<AssistResult>
{
    private final int field;
    private final Consumer target;

    public MappedConsumer(final Consumer target, final int field)
    {
        this.field = field;
        this.target = target;
    }

    @Override
    public void accept(final AssistResult result)
    {
        switch (field)
        {
            case 0:
                // A null result is still passed on as null, so the target also hears of a failed
                // request.
                target.accept(result == null ? null : result.practice());
                return;
            default:
                target.accept(result == null ? null : result.translation());
                return;
        }
    }
}
