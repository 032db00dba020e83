/*
 * Runs a 30-question health self-evaluation. An intro panel shows the user's nickname and age, and
 * the start button swaps it for an exam panel with one question per page. showPage picks a
 * single-choice or multiple-choice setup for each question and fills the shared itemData list
 * behind a SimpleAdapter. The item listeners record the pick and set answered, which gates the
 * next button. Next scores the page into an EvaluationResult through recordScore and stores the
 * pick in scores; on the last page it sends the total through networkRequester, and the response
 * closes the activity.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.health.model.EvaluationResult;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class HealthEvaluationExamActivity
    extends ClingFinalBaseActivity
{
  /**
   * Log tag, enabled for LogUtil in onCreate.
   */
  private String tag = HealthEvaluationExamActivity.class.getSimpleName();
  
  private RelativeLayout introLayout = null;
  private RecyclingImageView headerImage = null;
  private ImageView introImage = null;
  private TextView titleText = null;
  private TextView countText = null;
  private Button startButton = null;
  
  private RelativeLayout examLayout = null;
  private TextView progressText = null;
  private ProgressBar progressBar = null;
  private TextView questionText = null;
  private ListView optionList = null;
  private RelativeLayout footerLayout = null;
  private RelativeLayout bottomLayout = null;
  private Button nextButton = null;
  private Button prevButton = null;
  
  /**
   * One entry per question, indexed by pageIndex. onCreate sets every entry to -1, meaning not
   * answered; otherwise it holds the chosen row index, which setupSingleChoice reads back to
   * restore the highlight when a page is revisited.
   */
  private int scores[] = new int[30];
  /**
   * Backing list shared by both adapters. The handlers clear and refill it in place and then call
   * notifyDataSetChanged, so each adapter keeps the same list reference.
   */
  private List itemData = new ArrayList();
  private SimpleAdapter singleAdapter = null;
  /**
   * Map keys paired by position with singleViewIds: the option text, then the drawable resource
   * for the selected or unselected marker.
   */
  private String[] singleKeys = new String[] { "stransweritem", "stranswericon" };
  private int[] singleViewIds = new int[] { 2131302332, 2131298234 };
  
  private SimpleAdapter multipleAdapter = null;
  /**
   * Same pairing for multiple-choice rows, where the second key holds a Boolean checked state
   * instead of a drawable.
   */
  private String[] multipleKeys = new String[] { "stransweritem", "checkboxstate" };
  private int[] multipleViewIds = new int[] { 2131302333, 2131296452 };
  
  private EvaluationResult evaluation = null;
  /**
   * Zero-based current question, from 0 to 29; showPage disables the prev button at 0, so the
   * button cannot push it below 0.
   */
  private int pageIndex = 0;
  private int selectedIndex = 0;
  /**
   * Gate for the next button: it is set true only once the current page has a selection.
   */
  private boolean answered = false;
  private int selectionCount = 0;
  
  private UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
  
  String[] questionTitles = null;
  String[] options = null;
  /**
   * Created lazily in setupMultipleChoice with the option count of the first multiple-choice page
   * shown, and then kept for later pages.
   */
  boolean[] checkedStates = null;
  
  @Override
protected void initNavBar()
  {
    navBar = (NavigationBarView) findViewById(2131299407);
    navBar.setNavTitle(2131824968);
  }
  
  @Override
protected void onRefresh()
  {
    
  }
  
  /**
   * Switches from the intro panel to the exam panel and always
   * starts at the first question.
   */
  private View.OnClickListener startListener = new View.OnClickListener() {
    public void onClick(View v)
    {
      introLayout.setVisibility(View.GONE);
      examLayout.setVisibility(View.VISIBLE);
      pageIndex = 0;
      showPage(pageIndex);
    }
  };
  
  /**
   * Fetches the header image. The download result comes back through
   * requestListener.onFileDownloadResponse, which builds the image view.
   */
  @Override
protected void onNetworkReady()
  {
    loadImage(headerImage, userProfile.signature, requestListener);
  }
  
  private ResponseListener requestListener = new ResponseListener() {
    public void onNetworkFailed(ServerRequest request, Object data)
    {
      // A failed final submission restores the last page so Next can submit again. Failures
      // arrive on the network thread, so the page is rebuilt on the UI thread.
      runOnUiThread(new Runnable() {
        public void run() {
          if (pageIndex == 29 && scores[pageIndex] >= 0 && examLayout.getVisibility() == View.VISIBLE) {
            showPage(pageIndex);
          }
        }
      });
    }
    
    // In this class only the score submission from the last page reaches this handler, so any
    // parsed response ends the exam by closing the activity.
    public boolean onResponse(ServerRequest request, HashMap response)
    {
      LogUtil.logInfo(tag, "map is " + response.toString());
      closeActivity();
      return false;
    }
    
    public void onFileDownloadResponse(ServerRequest request, Object data)
    {
      createImageView(request.url, data);
    }
    

    public void onResponse(ServerRequest serverrequest, String string)
    {
    }
	

	@Override
	public boolean onSimpleResponse(ServerRequest serverrequest,
			HttpResponse response) {
		return false;
	}

  };
  
  /**
   * Rebuilds every row so that only the tapped position shows the selected marker; tapping row 2
   * of 4 gives row 2 one drawable and rows 0, 1 and 3 the other. Nothing happens while
   * singleAdapter is null, as it is between pages.
   */
  private AdapterView.OnItemClickListener singleItemListener = new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
      if (singleAdapter != null)
      {
        selectedIndex = position;
        itemData.clear();
        
        LogUtil.logInfo(HealthEvaluationExamActivity.this.tag, "mListItemSingleListener is in");
        for (int i = 0; i < options.length; ++i)
        {
          Map map = new HashMap();
          String singleOption = options[i];
          
          map.put(singleKeys[0], singleOption);
          if (i == position) {
            map.put(singleKeys[1], Integer.valueOf(2131231315));
          } else {
            map.put(singleKeys[1], Integer.valueOf(2131231318));
          }
          itemData.add(map);
        }
        singleAdapter.notifyDataSetChanged();
        answered = true;
      }
    }
  };
  
  /**
   * The last option is exclusive. With options A, B, C, None: checking None clears A to C, and
   * checking A afterwards unchecks None.
   */
  private AdapterView.OnItemClickListener multipleItemListener = new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
      itemData.clear();
      LogUtil.logInfo(HealthEvaluationExamActivity.this.tag, "mListItemMultiListener is in");
      int i = options.length - 1;
      // The last option excludes all the others
      if (position != i)
      {
        if (checkedStates[(options.length - 1)]) {
          checkedStates[(options.length - 1)] = false;
        }
        checkedStates[position] = !checkedStates[position];
      } else {
        checkedStates[(options.length - 1)] = !checkedStates[(options.length - 1)];
        if (checkedStates[(options.length - 1)]) {
          for (int j1 = 0; j1 < options.length - 1; j1++) {
            checkedStates[j1] = false;
          }
        }
      }
      
      // Rows are rebuilt from checkedStates after the toggle, so the list mirrors the exclusivity
      // rule just applied.
      for (i = 0; i < options.length; i++) {
        Map map = new HashMap();
        String multipleOption = options[i];
        boolean mbChecked = checkedStates[i];
        
        map.put(multipleKeys[0], multipleOption);
        map.put(multipleKeys[1], Boolean.valueOf(mbChecked));
        itemData.add(map);
      }
      multipleAdapter.notifyDataSetChanged();
      // answered is recomputed from scratch, so unchecking the only checked box blocks Next again.
      answered = false;
      for (i = 0; i < options.length; i++) {
        if (checkedStates[i]) {
          answered = true;
          break;
        }
      }
    }
  };
  
  private View.OnClickListener nextListener = new View.OnClickListener() {
    public void onClick(View v) {
      if (answered) {
        // Clearing both adapters makes the next setup call create a fresh adapter and attach it to
        // the list, since consecutive pages can need different row layouts.
        singleAdapter = null;
        multipleAdapter = null;
        answered = false;
        // recordScore must run first, because it writes this page's score into evaluation before
        // the total is read for submission.
        LogUtil.logInfo(tag, "Total score is " + recordScore(pageIndex, selectedIndex));
        scores[pageIndex] = selectedIndex;
        // Page 29 is the last of 30. Instead of advancing, it submits evaluation.totalScore with
        // the profile's status; if networkRequester is null, nothing further happens.
        if (pageIndex == 29) {
          if (networkRequester != null) {
            LogUtil.logInfo(tag, "Total score is " + evaluation.totalScore);
            networkRequester.setHealthEvaluationScore(userProfile.status, evaluation.totalScore, requestListener);
          }
        } else {
          pageIndex += 1;
          showPage(pageIndex);
        }
      } else {
        // Unanswered: the page stays as it is and a toast is shown.
        showToast(2131823005);
      }
    }
  };
  
  private View.OnClickListener prevListener = new View.OnClickListener() {
    public void onClick(View v) {
      // No lower-bound check is needed here, because showPage disables this button on page 0.
      singleAdapter = null;
      multipleAdapter = null;
      pageIndex -= 1;
      showPage(pageIndex);
    }
  };
  
  /**
   * Maps the page's answer to a score with DisplayUtils.getAnswerScore(question, variant, option)
   * and stores it in that question's field, then returns the total recomputed by evaluation. When
   * gender is not 0, questions 10, 18 and 22 use variant 1 and separate Alt fields. Question 7
   * scores from checkedStates instead of value.
   */
  private int recordScore(int nIndex, int value) {
    switch (nIndex) {
    case 0:
      evaluation.score0 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 1:
      evaluation.score1 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 2:
      evaluation.score2 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 3:
      evaluation.score3 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 4:
      evaluation.score4 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 5:
      evaluation.score5 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 6:
      evaluation.score6 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 7:
      evaluation.score7 = computeCheckboxScore(nIndex, checkedStates);
      break;
    case 8:
      evaluation.score8 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 9:
      evaluation.score9 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 10:
      if (userProfile.gender == 0) {
        evaluation.score10 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      } else {
        evaluation.score10Alt = DisplayUtils.getAnswerScore(nIndex, 1, value);
      }
      break;
    case 11:
      evaluation.score11 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 12:
      evaluation.score12 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 13:
      evaluation.score13 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 14:
      evaluation.score14 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 15:
      evaluation.score15 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 16:
      evaluation.score16 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 17:
      evaluation.score17 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 18:
      if (userProfile.gender == 0) {
        evaluation.score18 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      } else {
        evaluation.score18Alt = DisplayUtils.getAnswerScore(nIndex, 1, value);
      }
      break;
    case 19:
      evaluation.score19 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 20:
      evaluation.score20 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 21:
      evaluation.score21 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 22:
      if (userProfile.gender == 0) {
        evaluation.score22 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      } else {
        evaluation.score22Alt = DisplayUtils.getAnswerScore(nIndex, 1, value);
      }
      break;
    case 23:
      evaluation.score23 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 24:
      evaluation.score24 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 25:
      evaluation.score25 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 26:
      evaluation.score26 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 27:
      evaluation.score27 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 28:
      evaluation.score28 = DisplayUtils.getAnswerScore(nIndex, 0, value);
      break;
    case 29:
      evaluation.score29 = DisplayUtils.getAnswerScore(nIndex, 0, value);
    }

    return evaluation.calculateTotalScore();
  }

  /**
   * Scans options from index 4 up to the one before last. res holds the score of the latest
   * scanned option, or 0 if it is unchecked, and the scan stops at the first option scoring 1. A
   * checked last option scoring 4 wins outright; otherwise a 1 from the scan gives 1, and anything
   * else gives 0. With 7 options and only index 5 checked and scoring 1, the scan stops at 5 and
   * the result is 1.
   */
  private int computeCheckboxScore(int nIndex, boolean[] values) {
    int res = 0;
    for (int i = 4; i < values.length - 1; ++i) {
      if (values[i] == true) {
        res = DisplayUtils.getAnswerScore(nIndex, 0, i);
      }
      else {
        res = 0;
      }
      if (res == 1) {
        break;
      }
    }

    // The last option is the exclusive one, so it is checked separately from the scan.
    if ((values[(values.length - 1)] == true) && (DisplayUtils.getAnswerScore(nIndex, 0, values.length - 1) == 4))
    {
      return 4;
    }

    if (res == 1) {
      return 1;
    }

    return 0;
  }

  /**
   * Runs in onCreate after super.onCreate and before initIntro, which writes to these views.
   */
  private void bindViews() {
    introLayout = ((RelativeLayout)findViewById(2131299779));
    headerImage = ((RecyclingImageView)findViewById(2131298235));

    introImage = ((ImageView)findViewById(2131298236));

    titleText = ((TextView)findViewById(2131302338));

    countText = ((TextView)findViewById(2131302337));

    startButton = ((Button)findViewById(2131296322));

    examLayout = ((RelativeLayout)findViewById(2131299778));

    progressBar = ((ProgressBar)findViewById(2131299451));

    progressText = ((TextView)findViewById(2131302334));

    questionText = ((TextView)findViewById(2131302336));
    optionList = ((ListView)findViewById(2131299267));
    nextButton = ((Button)findViewById(2131296323));
    prevButton = ((Button)findViewById(2131296324));
  }

  /**
   * Restores the stored answer for this page; genderIndex selects the option-array variant. When
   * the stored value is -1, no row matches, so nothing is highlighted and answered is left as it
   * is.
   */
  private void setupSingleChoice(int progressIndex, int genderIndex) {
    LogUtil.logInfo(this.tag, "setSingleNormal is in");

    selectedIndex = scores[progressIndex];
    if (selectedIndex >= 0) {
      answered = true;
    }
    int resId = ClingCommonUtil.getAnswerArrayResId(progressIndex, genderIndex);

    options = getResources().getStringArray(resId);
    questionText.setText(questionTitles[progressIndex]);
    itemData.clear();
    for (int i = 0; i < options.length; ++i) {
      Map item = new HashMap();
      String singleOption = options[i];
      item.put(singleKeys[0], singleOption);
      if (i == selectedIndex)
        item.put(singleKeys[1], Integer.valueOf(2131231315));
      else {
        item.put(singleKeys[1], Integer.valueOf(2131231318));
      }
      itemData.add(item);
    }
    // The adapter is reused if it already exists for this page; otherwise a new one is created and
    // attached.
    if (singleAdapter == null) {
      LogUtil.logInfo(this.tag, "mSingleSimpleadapter == null");
      singleAdapter = new SimpleAdapter(this, itemData, 2131493375, singleKeys, singleViewIds);

      optionList.setAdapter(singleAdapter);
    } else {
      singleAdapter.notifyDataSetChanged();
    }
    optionList.setOnItemClickListener(singleItemListener);
  }

  /**
   * Loads option-array variant 0 and renders checkbox rows from checkedStates, keeping any boxes
   * already ticked.
   */
  private void setupMultipleChoice(int progressIndex, int genderIndex) {
    int i = 0;
    LogUtil.logInfo(this.tag, "setMultipleNormal is in");
    boolean isChecked = false;
    int resId = ClingCommonUtil.getAnswerArrayResId(progressIndex, 0);

    options = getResources().getStringArray(resId);
    int len = options.length;

    if (checkedStates == null)
      checkedStates = new boolean[len];

    // Restores answered from any box already checked, for example when returning to this page with
    // prev.
    for (i = 0; i < len; ++i)
      if (checkedStates[i]) {
        answered = true;
        break;
      }

    questionText.setText(questionTitles[progressIndex]);
    itemData.clear();
    for (i = 0; i < options.length; ++i) {
      Map item = new HashMap();
      String multipleOption = options[i];
      isChecked = checkedStates[i];

      item.put(multipleKeys[0], multipleOption);
      item.put(multipleKeys[1], Boolean.valueOf(isChecked));
      itemData.add(item);
    }
    if (multipleAdapter == null) {
      LogUtil.logInfo(this.tag, "mMultipleSimpleadapter == null");
      multipleAdapter = new SimpleAdapter(this, itemData, 2131493376, multipleKeys, multipleViewIds);

      optionList.setAdapter(multipleAdapter);
    } else {
      multipleAdapter.notifyDataSetChanged();
    }
    optionList.setOnItemClickListener(multipleItemListener);
  }

  private void updateProgress(int progress) {
    // Index 0 shows "1/30" and fills the bar to 1 of 30; index 29 shows "30/30".
    String progressStr = progress + 1 + "/30";
    progressText.setText(progressStr);
    progressBar.setMax(30);
    progressBar.setProgress(progress + 1);
  }

  private void showPage(int nIndex) {
    LogUtil.logInfo(this.tag, "pageindex in setPage is " + nIndex);
    updateProgress(nIndex);
    // On the first page, prev gets a different background and is disabled.
    if (nIndex == 0) {
      prevButton.setBackgroundResource(2131231859);

      prevButton.setEnabled(false);
    } else {
      prevButton.setBackgroundResource(2131231860);
      prevButton.setEnabled(true);
    }
    nextButton.setEnabled(true);
    // Type 0 is single choice with shared options, type 1 is single choice with the option variant
    // chosen by gender, and type 2 is multiple choice. Any other type leaves the list as it was.
    int type = ClingCommonUtil.getQuestionType(nIndex);
    switch (type)
    {
    case 0:
      setupSingleChoice(nIndex, 0);
      break;
    case 1:
      setupSingleChoice(nIndex, this.userProfile.gender);
      break;
    case 2:
      setupMultipleChoice(nIndex, 0);
    }

    // The listeners are rebound on every page.
    this.nextButton.setOnClickListener(this.nextListener);
    this.prevButton.setOnClickListener(this.prevListener);
  }

  private void initIntro() {
    // A fresh EvaluationResult is created each time the intro is set up. The question titles are
    // picked by gender and must be loaded before showPage indexes into them with pageIndex.
    this.evaluation = new EvaluationResult();
    this.introLayout.setVisibility(View.VISIBLE);
    this.examLayout.setVisibility(View.GONE);

    if (this.userProfile.gender == 0) {
      this.introImage.setImageResource(2131231752);
      this.questionTitles = getResources().getStringArray(2130903107);
    }
    else {
      this.introImage.setImageResource(2131231754);
      this.questionTitles = getResources().getStringArray(2130903108);
    }
    this.titleText.setText(this.userProfile.nickname);
    // Age followed by a space and a localized suffix string.
    String birthText = String.valueOf(this.userProfile.age) + " " + getResources().getString(2131824139);

    this.countText.setText(birthText);
    this.startButton.setOnClickListener(this.startListener);
  }

  @Override
protected void setActivityContentLayout()
  {
    setContentView(2131492931);
  }

  @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(this.tag);
    bindViews();

    // Marks every question unanswered before any page can read scores.
    for (int i = 0; i < this.scores.length; ++i)
      this.scores[i] = -1;

    initIntro();
  }
}
