/*
 * Implements the Android autofill service for login forms. Fill and save requests both walk the
 * latest AssistStructure into a ParseResult, which holds one prioritised hint per text field and
 * an entry path. The entry path is the first web domain found, or otherwise the app package.
 * getAutofillFields then picks the best password candidate and the best username candidate. A fill
 * answers with one locked dataset whose authentication intent opens AutofillActivity with the two
 * field ids. A save hands the typed values to the same activity.
 */
package com.garmenix.hackenaiapp.autofillservice;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.garmenix.hackenaiapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class HAIAutoFillService extends AutofillService {

    /**
     * Collects what parseNode finds in a single walk. hints is appended in tree order. entryPath
     * holds the first non-empty web domain and stays empty until one is found.
     */
    private class ParseResult {

        private String entryPath = "";
        private ArrayList<HintResult> hints = new ArrayList<>();

        public ParseResult() {
            this.entryPath = "";
            this.hints = new ArrayList<HintResult>();
        }

        public ParseResult(String entryPath, ArrayList<HintResult> hints) {
            this.entryPath = entryPath;
            this.hints = hints;
        }

        public void setEntryPath(String entryPath) {
            this.entryPath = entryPath;
        }

        public String getEntryPath() {
            return this.entryPath;
        }

        public ArrayList<HintResult> getHints() {
            return this.hints;
        }
    }

    /**
     * One candidate field: its node, the strings used for matching, and how specific their source
     * is. Priorities are 1000 for autofill hints, 100 for hint text, 10 for the id entry and 0 for
     * the field's own text.
     */
    private class HintResult {

        private AssistStructure.ViewNode node;
        private int priority;  //Higher value -> more priority
        private String[] hints;

        AssistStructure.ViewNode getNode() {
            return this.node;
        }

        int getPriority() {
            return this.priority;
        }

        String[] getHints() {
            return this.hints;
        }

        HintResult(AssistStructure.ViewNode node, int priority, String[] hints) {
            this.node = node;
            this.priority = priority;
            this.hints = hints;
        }

        @Override
        public String toString() {
            return node.getAutofillType() +"__" + Arrays.toString(hints) + "__" + priority;
        }

    }

    private final static String TAG = "HAIAutoFillService";

    public HAIAutoFillService() {
    }


    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
        Log.d(TAG, "onFillRequest");
        AssistStructure structure = getLatestAssistStructure(request);
        ParseResult result = parseStructure(structure);
        ArrayList<HintResult> autofillHints = result.getHints();
        final String entryPath = result.getEntryPath();

        // A form must yield both a username candidate and a password candidate; otherwise
        // onSuccess(null) tells the framework there is nothing to offer.
        ArrayMap<String, AssistStructure.ViewNode> fields = this.getAutofillFields(autofillHints);
        AssistStructure.ViewNode uNode = fields.get("username");
        AssistStructure.ViewNode pNode = fields.get("password");
        if (uNode != null && pNode != null) {
            AutofillId uAutofillId = uNode.getAutofillId();
            AutofillId pAutofillId = pNode.getAutofillId();

            RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.autofill_view);
            presentation.setTextViewText(R.id.textView, "GarmeNix");

            final Intent intent = new Intent(this, AutofillActivity.class);
            intent.putExtra(Util.HAI_EXTRA_ENTRY_PATH, entryPath);
            intent.putExtra(Util.HAI_EXTRA_USERNAME_NODE, uAutofillId);
            intent.putExtra(Util.HAI_EXTRA_PASS_NODE, pAutofillId);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1001, so
            // the authentication intent always carries this request's ids and entry path. Save
            // uses 1002, so the fill and save intents never overwrite each other.
            PendingIntent pi = PendingIntent.getActivity(this, 1001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            IntentSender intentSender = pi.getIntentSender();

            FillResponse.Builder fillResponseBuilder = new FillResponse.Builder();
            // The values are null because the dataset is locked. The framework shows only the
            // presentation, and picking it starts AutofillActivity, whose returned Dataset
            // supplies the real values.
            Dataset dataset =  new Dataset.Builder()
                    .setValue(uAutofillId, null, presentation)
                    .setValue(pAutofillId, null, presentation)
                    .setAuthentication(intentSender)
                    .build();

            fillResponseBuilder.addDataset(dataset);

            // Asks the framework to offer saving both fields once all of them become invisible,
            // for example when the form is left; that is what leads to onSaveRequest.
            SaveInfo saveInfo = new SaveInfo.Builder(
                    SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD,
                    new AutofillId[]{uAutofillId, pAutofillId})
                    .setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
                    .build();
            fillResponseBuilder.setSaveInfo(saveInfo);
            callback.onSuccess(fillResponseBuilder.build());
        } else {
            callback.onSuccess(null);
        }
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        Log.d(TAG, "onSaveRequest()");
        AssistStructure structure = getLatestSaveAssistStructure(request);
        ParseResult result = parseStructure(structure);
        ArrayList<HintResult> autofillHints = result.getHints();
        final String entryPath = result.getEntryPath();
        ArrayMap<String, AssistStructure.ViewNode> fields = this.getAutofillFields(autofillHints);
        AssistStructure.ViewNode uNode = fields.get("username");
        AssistStructure.ViewNode pNode = fields.get("password");
        if (uNode != null && pNode != null) {
            AutofillValue uAutofillValue = uNode.getAutofillValue();
            AutofillValue pAutofillValue = pNode.getAutofillValue();
            // Both nodes passed getHint's AUTOFILL_TYPE_TEXT check, so getTextValue applies. A
            // field with no value yields null, and the save then ends without showing anything.
            if (uAutofillValue != null && pAutofillValue != null) {

                Intent intent = new Intent(this, AutofillActivity.class);
                intent.putExtra(Util.HAI_EXTRA_ENTRY_PATH, entryPath);
                intent.putExtra(Util.HAI_EXTRA_USERNAME_VALUE, uAutofillValue.getTextValue());
                intent.putExtra(Util.HAI_EXTRA_PASS_VALUE, pAutofillValue.getTextValue());
                Log.d(TAG, "entryPath:" + entryPath);
                PendingIntent pi = PendingIntent.getActivity(this, 1002, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                IntentSender intentSender = pi.getIntentSender();
                // Passing an IntentSender makes the framework start AutofillActivity with the
                // typed values to finish the save.
                callback.onSuccess(intentSender);
            } else {
                callback.onSuccess();
            }
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Keeps, for each role, the candidate with the highest priority. On a tie the earlier node in
     * tree order wins, because the comparison is strict. A node matching "pass" never becomes a
     * username candidate, since the password check runs first. Example: a field with autofill
     * hints ["password"] (1000) beats a field whose hint text is "Password" (100).
     */
    private ArrayMap<String, AssistStructure.ViewNode> getAutofillFields(ArrayList<HintResult> autofillHints) {
        ArrayMap<String, AssistStructure.ViewNode> fields = new ArrayMap<String, AssistStructure.ViewNode>();
        Iterator<HintResult> nodeIterator = autofillHints.iterator();
        HintResult tempP = null;
        HintResult tempU = null;
        while (nodeIterator.hasNext()) {
            HintResult node = nodeIterator.next();
            if (this.isPassHint(node)) {
                if (tempP == null || tempP.getPriority() < node.getPriority()) {
                    tempP = node;
                }
            } else if (this.isUserNameHint(node)) {
                if (tempU == null || tempU.getPriority() < node.getPriority()) {
                    tempU = node;
                }
            }
        }
        if (tempP != null) {
            fields.put("password", tempP.getNode());
        }
        if (tempU != null) {
            fields.put("username", tempU.getNode());
        }
        return fields;
    }

    private ParseResult parseStructure(AssistStructure structure) {
        ParseResult result = new ParseResult();
        // Every window is walked, so login fields in any window of the activity count.
        int nodes = structure.getWindowNodeCount();
        for (int i = 0; i < nodes; i++) {
            parseNode(result, structure.getWindowNodeAt(i).getRootViewNode());
        }
        // Forms without any web domain are keyed by the activity's package name.
        if (result.getEntryPath().isEmpty()) { //no web entry path found
            result.setEntryPath(structure.getActivityComponent().getPackageName());
        }
        return result;
    }


    /**
     * Depth-first pre-order walk. A node's own hint is recorded before its children's, and this
     * order is what getAutofillFields uses to break ties.
     */
    private void parseNode(ParseResult result, AssistStructure.ViewNode node) {
        HintResult hint = this.getHint(node);
        String webDomain = node.getWebDomain();
        if (hint != null) {
            result.getHints().add(hint);
        }
        if (webDomain != null && !webDomain.isEmpty() && result.getEntryPath().isEmpty()) {
            // the outermost web document is visited first; nested frames do not replace it
            result.setEntryPath(webDomain);
        }
        final int childrenSize = node.getChildCount();
        for (int i = 0; i < childrenSize; i++) {
            parseNode(result, node.getChildAt(i));
        }
    }


    protected Boolean isPassHint(HintResult node) {
        // Matches against the bracketed, lower-cased join of all hint strings, so "Password",
        // "passwd" and "passcode" all qualify.
        String joined = Arrays.toString(node.getHints()).toLowerCase();
        return joined.contains("pass");
    }

    protected Boolean isUserNameHint(HintResult node) {
        // This is a loose substring test. "name" alone lets "username", "Full name" and "hostname"
        // through, and priority then decides among the candidates.
        String joined = Arrays.toString(node.getHints()).toLowerCase();
        return (joined.contains("user") || (joined.contains("login")) || joined.contains("email") || joined.contains("name") || joined.contains("phone"));
    }

    /**
     * Only text fields qualify. Sources are tried from most to least specific: autofill hints,
     * hint text, the resource id entry, and finally the current text of an EditText, each with a
     * lower priority. A non-null autofill hints array stops the search even if its strings match
     * neither role.
     */
    protected HintResult getHint(AssistStructure.ViewNode node) {
        HintResult result = null;
        if (node.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
            String[] autoHints = node.getAutofillHints();
            if (autoHints != null) {
                result = new HintResult(node, 1000, autoHints);
            } else {
                String hint = node.getHint();
                if (hint != null && !hint.isEmpty()) {
                    String[] hints = {hint};
                    result = new HintResult(node, 100, hints);
                }
            }
            if (result == null) {
                String htmlNodeId = node.getIdEntry();
                if (htmlNodeId != null) {
                    String[] hints = {htmlNodeId};
                    result = new HintResult(node, 10, hints);
                }
            }
            if (result == null) {
                final CharSequence text = node.getText();
                final CharSequence className = node.getClassName();
                if (text != null && className != null && className.toString().contains("EditText")) {
                    String[] hints = {text.toString()};
                    result = new HintResult(node, 0, hints);
                }
            }
        }
        return result;
    }

    static AssistStructure getLatestAssistStructure(FillRequest request) {
        // The last FillContext holds the newest screen state of the session.
        List<FillContext> fillContexts = request.getFillContexts();
        return fillContexts.get(fillContexts.size() - 1).getStructure();
    }

    static AssistStructure getLatestSaveAssistStructure(SaveRequest request) {
        List<FillContext> fillContexts = request.getFillContexts();
        return fillContexts.get(fillContexts.size() - 1).getStructure();
    }

}
