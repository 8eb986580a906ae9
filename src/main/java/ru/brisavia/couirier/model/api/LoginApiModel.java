package ru.brisavia.couirier.model.api;

/**
 * Phone and password to sign in with
 */
public class LoginApiModel implements IBuildRequestBody {

    private static final String FORMAT_LOGIN = "<Phone>%s</Phone><Password>%s</Password>";

    private String mPhone;
    private String mPassword;

    public LoginApiModel(String phone, String password) {
        mPhone = phone;
        mPassword = password;
    }

    /**
     * Phone and password are escaped, so a password with &, < or > stays XML text.
     */
    @Override
    public String buildRequestBody() {
        String raw = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">%s</Data>";
        return String.format(raw, String.format(FORMAT_LOGIN, escapeXml(mPhone), escapeXml(mPassword)));
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
