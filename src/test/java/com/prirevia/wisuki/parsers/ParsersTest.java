/*
 * Runs each parser the way the tests describe ForecastApi running them, through execute(), and
 * reads which callback fired. The run helper attaches a listener that records "success" or
 * "failure", then idles the Robolectric main looper until one of them is set. The tests check what
 * each parser produces from good input and that missing fields, bad entries, short rows or empty
 * input give failure.
 */
package com.prirevia.wisuki.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.prirevia.wisuki.interfaces.OnParserFinished;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The parsers as ForecastApi runs them: execute(), then onSuccess/onFailure on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParsersTest {

    /** Runs a parser like ForecastApi does and returns "success" or "failure". */
    static String run(AsyncTask<Integer, Integer, Boolean> parser, java.util.function.Consumer<OnParserFinished> attach)
            throws Exception {
        // This stays null until a callback fires, so the loop below can tell whether the parser
        // has finished yet.
        final String[] outcome = {null};
        attach.accept(new OnParserFinished() {
            @Override public void onSuccess() { outcome[0] = "success"; }
            @Override public void onFailure() { outcome[0] = "failure"; }
        });
        // The callbacks are posted to the main looper. Robolectric runs what that looper holds
        // only when it is idled, which is why the loop below idles it.
        parser.execute();
        // Up to 500 rounds of 5 ms, about 2.5 seconds. If neither callback fires by then, null is
        // returned and the caller's assertEquals fails.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return outcome[0];
    }

    @Test
    public void lastUpdateReadsTheTimestampAndFailsWithoutIt() throws Exception {
        LastUpdateParser ok = new LastUpdateParser().setJsonObject(new JSONObject("{\"last_update\":1700000000}"));
        assertEquals("success", run(ok, ok::setOnParserFinishedListener));
        assertEquals(1700000000L, ok.getTimeStamp());

        LastUpdateParser missing = new LastUpdateParser().setJsonObject(new JSONObject("{\"status\":\"ok\"}"));
        assertEquals("failure", run(missing, missing::setOnParserFinishedListener));
        // On failure the timestamp keeps its default of 0.
        assertEquals(0L, missing.getTimeStamp());
    }

    @Test
    public void receiptsBecomePurchaseItemsAnEmptyListIsNoErrorAndABadEntryFails() throws Exception {
        // The first issue_date is a number and the second a string, and both must parse.
        ReceiptsParser two = new ReceiptsParser(new JSONObject("{\"items\":["
                + "{\"issue_date\":1500000000,\"business\":\"Store\",\"product\":\"Pro 1 year\",\"product_identifier_name\":\"pro_year\"},"
                + "{\"issue_date\":\"1600000000\",\"business\":\"Store\",\"product\":\"Pro 1 month\",\"product_identifier_name\":\"pro_month\"}]}"));
        assertEquals("success", run(two, two::setOnParserFinishedListener));
        assertEquals(2, two.getResult().size());
        // 1500000000 seconds becomes 1500000000000 milliseconds.
        assertEquals(1500000000000L, two.getResult().get(0).getDate().getMillis());

        ReceiptsParser none = new ReceiptsParser(new JSONObject("{\"items\":[]}"));
        assertEquals("success", run(none, none::setOnParserFinishedListener));
        assertEquals(0, none.getResult().size());

        // An entry that is not an object makes the whole parse fail, not just that entry.
        ReceiptsParser bad = new ReceiptsParser(new JSONObject("{\"items\":[\"x\"]}"));
        assertEquals("failure", run(bad, bad::setOnParserFinishedListener));
    }

    @Test
    public void tideRowsSkipTheHeaderRowAndFailOnAShortRowOrNoRows() throws Exception {
        // The first row is skipped as a header. Each row after it gives its second value, so the
        // result is {1.2, 3.4}.
        TideParser ok = new TideParser().setJsonArray(new JSONArray("[[\"h\",\"m\"],[0,1.2],[1,3.4]]"));
        assertEquals("success", run(ok, ok::setOnParserFinishedListener));
        assertArrayEquals(new double[]{1.2, 3.4}, ok.getResult(), 1e-9);

        TideParser shortRow = new TideParser().setJsonArray(new JSONArray("[[\"h\",\"m\"],[0]]"));
        assertEquals("failure", run(shortRow, shortRow::setOnParserFinishedListener));

        TideParser noRows = new TideParser().setJsonArray(new JSONArray("[]"));
        assertEquals("failure", run(noRows, noRows::setOnParserFinishedListener));
    }
}
