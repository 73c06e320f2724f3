/*
 * Lists the apps returned by AppWatcher.listRecords(true) and lets the user withdraw the agreement
 * for one app or for all of them. Tapping a row opens a confirmation dialog whose title is that
 * row drawn again. Confirming calls setAgreement with the package name and false, then drops the
 * row from the list. The list in mList is shared by the adapter and the options menu. onPause
 * discards the list and any open dialog, and onResume reloads the list, so each return to the
 * screen shows current records.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockRule;

public class PermissionListActivity extends ListActivity {

  private ItemListAdapter mAdapter;
  private PackageManager mPackageManager;
  private View mCustomTitle;
  private ArrayList<BlockRule> mList;
  private LayoutInflater mFactory;
  private AppWatcher mAppWatcher;

  /**
   * Non-null only while a delete dialog is showing. Every way out of the dialog clears it so that
   * the next tap can open a new one.
   */
  private AlertDialog mDeleteDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mPackageManager = getPackageManager();
    mAppWatcher = AppWatcher.getInstance();
    mList = mAppWatcher.listRecords(true);
    mFactory = LayoutInflater.from(this);
    mAdapter = new ItemListAdapter();
    setListAdapter(mAdapter);

    ViewStub stub = new ViewStub(this, R.layout.empty_permission_list);
    addContentView(stub, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    getListView().setEmptyView(stub);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflator = getMenuInflater();
    inflator.inflate(R.menu.permission_list, menu);
    return true;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // Taps made while a dialog is up are ignored, so quick repeated taps do not stack dialogs.
    if (mDeleteDialog == null) {
      // Captured at tap time so the OK handler acts on this record rather than on a list position.
      final BlockRule item = mList.get(position);
      mDeleteDialog = new AlertDialog.Builder(PermissionListActivity.this).setCustomTitle(getCustomTitle(item))
              .setMessage(R.string.permission_list_delete)
              .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          mAppWatcher.setAgreement(item.title, false);
                          mList.remove(item);
                          // Refreshes the rows. Once the last one is gone, the empty view appears
                          // and the clear item is disabled the next time the menu is prepared.
                          mAdapter.notifyDataSetChanged();
                          mDeleteDialog = null;
                        }
                      }).setNegativeButton(android.R.string.cancel,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          mDeleteDialog = null;
                        }
                      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  mDeleteDialog = null;
                }
              }).show();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.clear_list_menu_id) {
      // Same call as a single delete, but with null instead of a package name; the local list is
      // emptied to match.
      mAppWatcher.setAgreement(null, false);
      mList.clear();
      mAdapter.notifyDataSetChanged();
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mDeleteDialog != null) {
      mDeleteDialog.dismiss();
      mDeleteDialog = null;
    }

    // Dropping these makes onResume reload from AppWatcher. While mList is null, the adapter
    // reports no rows.
    mCustomTitle = null;
    mList = null;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem clear = menu.findItem(R.id.clear_list_menu_id);
    // For example, with 3 records the item is enabled; after clearing, or with mList null, it is
    // disabled.
    clear.setEnabled(mList != null && mList.size() > 0);
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (mList == null) {
      mList = mAppWatcher.listRecords(true);
      mAdapter.notifyDataSetChanged();
    }
  }

  private View getCustomTitle(BlockRule item) {
    if (mCustomTitle == null) {
      // One title view is reused across dialogs. If an earlier dialog still holds it, it is
      // detached first, because a view can have only one parent.
      mCustomTitle = mFactory.inflate(R.layout.permission_list_item, null);
    } else if (mCustomTitle.getParent() != null) {
      ((ViewGroup)mCustomTitle.getParent()).removeView(mCustomTitle);
    }

    setItemToView(mCustomTitle, item);

    return mCustomTitle;
  }

  /**
   * Shared by list rows and the dialog title, so both show the same icon, label and package name.
   */
  void setItemToView(View v, BlockRule item){
    // A package that cannot be found or loaded gets the system's default icon, not the one a
    // reused view still shows; the text is still filled in.
    try {
      Drawable d = mPackageManager.getApplicationIcon(item.title);
      ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(d);
    } catch (Exception e){
      ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(mPackageManager.getDefaultActivityIcon());
    }
    ((TextView) v.findViewById(R.id.name)).setText(item.summary);
    ((TextView) v.findViewById(R.id.appid)).setText(item.title);
  }

  private class ItemListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return (mList != null) ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
      return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      BlockRule item = mList.get(position);

      if (convertView == null) {
        // A new row is inflated only when no recycled view is offered. Recycled views are refilled
        // in full by setItemToView.
        convertView = mFactory.inflate(R.layout.permission_list_item, null);
      }

      setItemToView(convertView, item);

      return convertView;
    }

  }
}
