package free.vpn.unblock.proxy.freenetvpn.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the simple screens: sets the layout from getLayoutId, then runs the setup hooks in
 * order (onSetup, initView, initViews, initData). Each subclass overrides the hooks it needs.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        onSetup();
        initView();
        initViews();
        initData();
    }

    public void onSetup() {
    }

    public void initView() {
    }

    public void initViews() {
    }

    public void initData() {
    }

    /** Shows a modal progress spinner; touching outside does not close it. */
    public void showProgress() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        super.onDestroy();
    }
}
