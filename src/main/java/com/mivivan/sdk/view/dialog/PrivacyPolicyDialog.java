/*
 * Shows a dialog that fetches policy text from a server and displays it. onCreate inflates a
 * layout 290 dp wide and three fifths of the screen tall, and makes the close icon cancel the
 * dialog. It then shows a loading indicator and posts the request on the SDK's shared thread pool.
 * The reply is parsed back on the UI thread, which requires the context to be an Activity. On
 * status 1 the HTML title and content fill the two text views; any other status shows the server
 * message as a toast.
 */
package com.mivivan.sdk.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.ProgressDialog;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.Util.UiUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPolicyDialog extends Dialog implements View.OnClickListener {
    private TextView tv_title,tv_msg;
    private Context context;
    public PrivacyPolicyDialog(Context context) {
        // The theme is looked up by name through ResUtil, and the two-argument constructor also
        // stores the context.
        this(context, ResUtil.style(context, "activity_dialog"));
        this.context=context;
    }

    PrivacyPolicyDialog(Context context, int theme) {
        super(context, theme);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setCancelable(true);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().setAttributes(lp);

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(ResUtil.layout(context, "privacy_policy_dialog"), null);
        // The height divides before it multiplies, so a 1920 px screen gives 384 * 3 = 1152, while
        // a 1918 px screen gives 383 * 3 = 1149.
        this.setContentView(contentView, new ViewGroup.LayoutParams(UiUtils.getPixelsFromDp(context, 290), UiUtils.getScreenHeight(context) / 5 * 3));
        tv_title=contentView.findViewById(ResUtil.view(context,"tv_title"));
        tv_msg=contentView.findViewById(ResUtil.view(context,"tv_msg"));
        ImageView iv_close=contentView.findViewById(ResUtil.view(context,"iv_close"));
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        // The request sends a single form parameter, and the TreeMap keeps the parameters in key
        // order.
        Map<String,String> data=new TreeMap<>();
        data.put("type","1");

        ProgressDialog.loadDialog(context,"");



        // The network call runs off the main thread; only the parsing and view updates are sent
        // back to it.
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String result= SdkUtil.sendPost(SDKGlobal.URLPOLICY,data,1);
                ProgressDialog.removeDialog();
                SdkUtil.LogInfo("URLPOLICY:",result);
                // A reply is parsed only if it contains both "status" and "data". A null or other
                // reply leaves the layout's own text unchanged and shows nothing.
                if(result!=null&&result.contains("status")&&result.contains("data")){
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject  jo=new JSONObject(result);
                                String message=jo.optString("message");
                                JSONObject dataObject=jo.optJSONObject("data");
                                // optInt gives 0 when "status" is missing, so a missing status
                                // also leads to the toast.
                                if(jo.optInt("status")==1){
                                    String title=dataObject.optString("title");
                                    String content=dataObject.optString("content");
                                    tv_title.setText(Html.fromHtml(title));
                                    tv_msg.setText(Html.fromHtml(content));

                                }else{
                                    Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // Malformed JSON is only logged, so the text views keep their
                                // layout text.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });


    }




    @Override
    public void onClick(View v) {

    }
}
