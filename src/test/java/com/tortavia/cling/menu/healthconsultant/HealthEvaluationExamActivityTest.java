/*
 * Checks the evaluation flow end to end. The summary screen first shows no score and a visible
 * start button. The exam screen is then clicked through thirty pages, choosing the second option
 * on each. Finally the test waits for the exam to finish and reads the total from the server's
 * "research" record.
 */
package com.tortavia.cling.menu.healthconsultant;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The evaluation questionnaire (job 49): the thirty answers are scored and the total is sent. */
@RunWith(RobolectricTestRunner.class)
public class HealthEvaluationExamActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theAnswersTotalIsSent() {
        app.signIn("ann@example.com", "secret1");
        HealthEvaluationActivity evaluation = Robolectric.buildActivity(HealthEvaluationActivity.class).setup().get();
        TextView score = evaluation.findViewById(R.id.tv_score);
        AppHarness.waitFor(() -> "-- --".equals(score.getText().toString())); // none taken yet: no result, and the start button
        assertEquals(View.VISIBLE, evaluation.findViewById(R.id.button_start_exam).getVisibility());
        HealthEvaluationExamActivity exam = Robolectric.buildActivity(HealthEvaluationExamActivity.class).setup().get();
        exam.findViewById(R.id.start_button).performClick();

        // One page per question, thirty in all; the option list is looked up again on each page
        // rather than kept from the first.
        for (int page = 0; page < 30; page++) {
            ListView options = exam.findViewById(R.id.option_list);
            // the second answer everywhere: it scores a point, except among question 8's check boxes
            options.performItemClick(null, 1, 0);
            exam.findViewById(R.id.next_button).performClick();
        }

        AppHarness.waitFor(exam::isFinishing);
        // Thirty second-option answers score one point each except question 8's, so 30 - 1 = 29.
        assertEquals(29, ((Number) app.server.records("research").get(0).get("score")).intValue());
    }
}
