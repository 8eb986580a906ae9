package ru.brisavia.couirier.helper.timewaited;

import ru.brisavia.couirier.model.api.IBuildRequestBody;

//реализует структуру данных по времени ожидания(таймеру)
public class TimeWaitedModel implements IBuildRequestBody {

    /**
     * Constant names are written as-is into <Type>, so renaming on or set changes what the server
     * receives.
     */
    public enum Type {
        on, //время начинает считаться
        set //устанавливается время
    }

    private Type mType;

    //время в секундах(до ее наступления, или какое ее значение было установлено)
    private int mSeconds;

    //формат строки для отправки на сервер
    private static final String FORMAT_TIMES_WAITED = "<Type>%s</Type>" +
            "<Time>%d</Time>";

    public TimeWaitedModel(Type type, int seconds) {
        this.mType = type;
        this.mSeconds = seconds;
    }

    public void setType(Type type) {
        this.mType = type;
    }

    public Type getType() {
        return mType;
    }

    public void setSeconds(int seconds) {
        this.mSeconds = seconds;
    }

    public int getSeconds() {
        return mSeconds;
    }

    @Override
    public String buildRequestBody() {

        // Example: Type.on with 90 seconds gives <Type>on</Type><Time>90</Time> inside the Data
        // wrapper.
        String timeWaited = String.format(FORMAT_TIMES_WAITED, mType.toString(), mSeconds);
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">%s</Data>", timeWaited);
    }
}
