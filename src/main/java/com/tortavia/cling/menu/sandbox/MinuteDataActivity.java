/*
 * Exports recorded minute data, or a copy of the app database, to a file and passes it to
 * sendEmail along with the recipients typed on screen. onCreate fills the recipient field from the
 * saved sandbox email and fills the day-count field from the saved count, defaulting to "2". A
 * button click runs sendMailByIntent, which saves the recipients and calls buildExportFile. That
 * method saves and parses the day count, then queries rows from the start of the earliest day
 * through now via buildMinuteDataText. It writes them as tab-separated text to a file in the
 * export folder, named after the current minute.
 */
package com.tortavia.cling.menu.sandbox;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.util.DateUtils;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.model.MinuteData;

import app.util2.ClingCommonUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MinuteDataActivity extends ClingFinalBaseActivity {
    String dbCopyPath;
    private String folderName;
    private String activityTag;

    public MinuteDataActivity() {
        this.activityTag = MinuteDataActivity.class.getSimpleName();
        this.folderName = "minutedata";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(this.activityTag);
        if (this.navBar != null) {
            this.navBar.setNavTitle("Minute Data");
        }
        if (this.listView != null) {
            this.listView.setPullLoadEnable(false);
            this.listView.setPullRefreshEnable(false);
        }
        ((Button)this.findViewById(2131304075)).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MinuteDataActivity.this.sendMailByIntent();
            }
        });
        final EditText text = (EditText)this.findViewById(2131304078);
        final ClingSharedPreferenceUtil instance = ClingSharedPreferenceUtil.getInstance();
        final String sandboxEmail = instance.getSandboxEmail();
        if (sandboxEmail != null) {
            text.setText((CharSequence)sandboxEmail);
        }
        final EditText editText = (EditText)this.findViewById(2131304076);
        final String bleEmailDayCount = instance.getBleEmailDayCount();
        if (bleEmailDayCount != null && bleEmailDayCount.length() > 0) {
            editText.setText((CharSequence)bleEmailDayCount);
            // Returning here skips the "2" default, which is used only when no count was saved or
            // the saved count is empty.
            return;
        }
        editText.setText((CharSequence)"2");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void initView() {
    }

    public int sendMailByIntent() {
        final Editable text = ((EditText)this.findViewById(2131304078)).getText();
        if (text != null) {
            final String string = text.toString();
            if (string != null && string.length() > 0) {
                final String[] split = string.split(" ");
                if (split.length > 0) {
                    ClingSharedPreferenceUtil.getInstance().setSandboxEmail(string);
                    // The attachment can be null when the chosen days hold no minute data, because
                    // buildExportFile then writes nothing.
                    this.sendEmail(split, "Android: Minute data " + DateUtils.formatDateTimeMinutes(DateUtils.getNowMillis() / 1000L), DisplayUtils.getMailSender(), this.buildExportFile());
                }
            }
        }
        return 1;
    }

    @Override
    public void setActivityContentLayout() {
        this.setContentView(2131492987);
    }

    @Override
    protected void initNavBar() {
        this.navBar = (NavigationBarView) findViewById(2131304079);
    }

    /**
     * The day count defaults to 1, text that is not a number also gives 1, and values below 1 are
     * raised to 1. The raw text is saved before parsing, so whatever was typed shows again next
     * time.
     */
    private File buildExportFile() {
        int intValue = 1;
        final Editable text = ((EditText)this.findViewById(2131304076)).getText();
        if (text != null) {
            final String string = text.toString();
            ClingSharedPreferenceUtil.getInstance().setBleEmailDayCount(string);
            if (string != null && string.length() > 0) {
                try {
                    intValue = Integer.valueOf(string);
                } catch (NumberFormatException e) {
                    intValue = 1;
                }
            }
        }
        if (intValue < 1) {
            intValue = 1;
        }
        final String string2 = DisplayUtils.getExportRootDir() + this.folderName;
        ClingBaseActivity.makeDirectory(string2);
        File file = null;
        // 1111 days means: export a copy of the database instead of minute data
        if (intValue == 1111) {
            // The method returns the copy in the export folder, not the database file itself;
            // dbCopyPath keeps the copy's path.
            file = this.getDatabasePath("cling_db.db");
            this.dbCopyPath = String.valueOf(string2) + File.separator + "cling_db.db";
            final File file2 = new File(this.dbCopyPath);
            // Any copy left from an earlier export is deleted first so it is not left in place.
            if (file2.exists()) {
                file2.delete();
            }
            file2.getParentFile().mkdirs();
            DisplayUtils.copyFile(this.dbCopyPath, file.getAbsolutePath());
            LogUtil.logInfo(this.activityTag, "db path: " + file.getPath() + ", dest file: " + this.dbCopyPath + ", +data+data+com_tortavia_cling+databases+cling_db_db");
            return file2;
        }
        final long n = DateUtils.getNowMillis() / 1000L;
        // The start is midnight today minus (days − 1) whole days, e.g. 3 days gives todayBegin −
        // 172800 s, covering today and the two days before; the end is now, in seconds.
        final String minuteDataText = this.buildMinuteDataText(DateUtils.getTodayBeginSeconds() - (intValue - 1) * 86400, n);
        if (minuteDataText != null && minuteDataText.length() > 0) {
            // Colons, slashes and spaces in the formatted time become underscores so the name
            // stays a single path segment.
            final String string3 = "mindata_" + DateUtils.formatDateTimeMinutes(DateUtils.getNowMillis() / 1000L).replace((CharSequence)":", (CharSequence)"_").replace((CharSequence)"/", (CharSequence)"_").replace((CharSequence)" ", (CharSequence)"_").replace((CharSequence)" ", (CharSequence)"_") + ".txt";
            try {
                file = new File(String.valueOf(string2) + File.separator + string3);
                // An earlier file with the same name is deleted, so the seek to its length lands
                // at 0 and the write starts a fresh file rather than appending.
                if (file.exists()) {
                    file.delete();
                }
                file.getParentFile().mkdirs();
                file.createNewFile();
                final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rwd");
                randomAccessFile.seek(file.length());
                randomAccessFile.write(minuteDataText.getBytes());
                randomAccessFile.close();
                return file;
            }
            catch (Exception e) {
                e.printStackTrace();
                return file;
            }
        }
        // Null means the query returned no rows, and no file is written.
        return null;
    }

    /**
     * Returns null rather than an empty string when the query gives nothing. Otherwise it returns
     * a header line, then one line per non-null row, each ending in CRLF.
     */
    private String buildMinuteDataText(final long startTime, final long endTime) {
        final ArrayList queryDbList = ClingCommonUtil.queryDbList(startTime, endTime);
        StringBuilder buf = null;
        if (queryDbList != null && queryDbList.size() > 0) {
            buf = new StringBuilder();
            buf.append(MinuteData.getTsvHeader());
            buf.append("\r\n");
            for (int i = 0; i < queryDbList.size(); i++) {
                final MinuteData minuteData = (MinuteData) queryDbList.get(i);
                if (minuteData != null) {
                    buf.append(minuteData.toTsvLine());
                    buf.append("\r\n");
                }
            }
        }
        return buf != null ? buf.toString() : null;
    }
}
