/*
 * Checks the API layer apart from the screens: the XML parsers, the response handler's branch for
 * each HTTP code, and the UTF-8 body of a PUT request. handle runs a CouirierApiRequestRunner in
 * the test's thread, hands it to a CouirierResponseHandler built with the app's API service and
 * returns the Result it was built with. Result records which callback fired, with the action and
 * code. The answers come from the host set through the static setHost, including a host from
 * host.answering that gives a fixed code.
 */
package ru.brisavia.couirier.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import ru.brisavia.couirier.AppHost;
import ru.brisavia.couirier.SplashScreenActivity;
import ru.brisavia.couirier.api.parser.ErrorParser;
import ru.brisavia.couirier.api.parser.SendMoneyParser;
import ru.brisavia.couirier.model.api.ErrorApiModel;
import ru.brisavia.couirier.model.api.LoginApiModel;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    /**
     * The declaration put in front of each XML body.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void errorParserTakesDescrOnlyAndKeepsTheEntity() {
        String[] entities = {XML + "<Data><Descr>Неверный телефон или пароль</Descr></Data>",
                XML + "<Data><Type>fail</Type></Data>", "", "not xml", null};
        // Only the first entity has a Descr; the others (another tag, empty, not XML, null) give a
        // null Descr, yet getEntity returns each input unchanged, null included.
        for (String entity : entities) {
            ErrorParser parser = new ErrorParser(entity);
            parser.parse();
            assertEquals(entity, parser.getErrorModel().getEntity());
            // The reference comparison picks out exactly the first entity.
            assertEquals(entity == entities[0] ? "Неверный телефон или пароль" : null, parser.getErrorModel().getDescr());
        }
    }

    @Test
    public void sendMoneyParserTellsSuccessFromFail() {
        SendMoneyParser parser = new SendMoneyParser(XML + "<Data><Type>success</Type></Data>");
        parser.parse();
        assertTrue(parser.getSendMoneyModel().isSuccess());
        parser = new SendMoneyParser(XML + "<Data><Type>fail</Type></Data>");
        parser.parse();
        assertFalse(parser.getSendMoneyModel().isSuccess());
        // A null input leaves no model at all, not a failed one.
        parser = new SendMoneyParser(null);
        parser.parse();
        assertNull(parser.getSendMoneyModel());
    }

    /** Runs one request as the API service does and hands its response to the handler. */
    private Result handle(CouirierApiRequestRunner runner) {
        runner.run();
        new CouirierResponseHandler(host.apiService, runner).handleResponse();
        // The cast holds because every runner handed to handle here is built with a Result.
        return (Result) runner.getRequestFinishedCallback();
    }

    private static CouirierApiRequestRunner login(String password) {
        // Signs in with the sample phone and the given password.
        return new CouirierApiRequestRunner("action_login", CouirierApiRequestGetter.getPOSTRequest("api/login",
                new LoginApiModel(AppHost.SAMPLE_PHONE, password).buildRequestBody()), new Result());
    }

    @Test
    public void responseHandlerBranchesOnTheCode() {
        // 401 (no session yet): no callback, the splash in a new task, the process killed
        Result result = handle(new CouirierApiRequestRunner("action_get_my_balance",
                CouirierApiRequestGetter.getPOSTRequest("api/get_balance", null), new Result()));
        // 0 is Result's default, so neither callback ran.
        assertEquals(0, result.code);
        Intent splash = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // Only these two flags are masked in, so any others on the intent do not matter.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, splash.getFlags() & flags);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // another code: failed with the server's Descr
        result = handle(login("wrong"));
        // A wrong password is answered with 403, and the failure carries the server's Descr.
        assertEquals("failed action_login 403", result.toString());
        assertEquals("Неверный телефон или пароль", result.error.getDescr());

        // 200: succeeded with the body
        result = handle(login(AppHost.SAMPLE_PASSWORD));
        assertEquals("succeeded action_login 200", result.toString());
        assertEquals(XML + "<Data><Type>success</Type></Data>", result.body);

        // no body (a 204): failed with its code
        CouirierApiRequestGetter.setHost(host.answering(204, ""));
        result = handle(login(AppHost.SAMPLE_PASSWORD));
        assertEquals("failed action_login 204", result.toString());

        // no response: failed with code -1
        CouirierApiRequestGetter.setHost("https://offline.courier.example/");
        result = handle(login(AppHost.SAMPLE_PASSWORD));
        assertEquals("failed action_login -1", result.toString());
        // With no response, the code is RESPONCE_CODE_NULL, -1, and there is no Descr.
        assertEquals(CouirierResponseHandler.RESPONCE_CODE_NULL, result.code);
        assertNull(result.error.getDescr());
        // Only the 401 starts the splash; no activity follows the other codes.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void putRequestCarriesCyrillicAsUtf8() throws Exception {
        HttpPut put = (HttpPut) CouirierApiRequestGetter.getPUTRequest("api/item_edit/7", "<Name>Сок</Name>");
        // Decoding the entity as UTF-8 must give back the Cyrillic unchanged.
        assertEquals("<Name>Сок</Name>", EntityUtils.toString(put.getEntity(), "UTF-8"));
    }

    /**
     * Until a callback runs, the fields stay null or 0.
     */
    private static class Result implements OnRequestFinished {
        String outcome;
        String action;
        int code;
        String body;
        ErrorApiModel error;

        @Override
        public void onRequestSucced(String action, int code, String resp) {
            outcome = "succeeded";
            this.action = action;
            this.code = code;
            body = resp;
        }

        @Override
        public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
            outcome = "failed";
            this.action = action;
            this.code = code;
            error = errorApiModel;
        }

        @Override
        public String toString() {
            // Gives "null null 0" when no callback ran.
            return outcome + " " + action + " " + code;
        }
    }
}
