package kidl.player.is.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kidl.player.is.AppCenter;
import kidl.player.is.Application;
import kidl.player.is.R;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.views.SwipeBackView;

public abstract class Page extends Fragment {
  public static final Drawable playBarIcon = ContextCompat.getDrawable(Application.context, R.mipmap.ic_bar_play);
  public static final Drawable pauseBarIcon = ContextCompat.getDrawable(Application.context, R.mipmap.ic_bar_pause);
  private PageListeners pageListeners;

  public abstract void onCreatePage(Bundle bundle);

  public abstract View onViewPage(LayoutInflater inflater, ViewGroup container);

  public abstract void onConnectApp();

  public abstract void onDisconnectApp();

  public void menuAudio(VKAudio audio) {
    pageListeners.menuAudio(audio);
  }

  public void init() {
    pageListeners.init();
  }

  public void open(Page page) {
    pageListeners.onShowPage(page);
  }

  public static void openFragment(Page page) {
    AppCenter.getInstance().sendEvent(AppCenter.OPEN_PAGE, page);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof PageListeners) {
      pageListeners = (PageListeners) activity;
    } else {
      throw new InstantiationException("Error Attach", new Exception());
    }
  }

  public void finish() {
    finishInternal();
  }

  private void finishInternal() {
    pageListeners.onFinishPage(this);
  }

  public View findViewById(@IdRes int id) {
    if (isAdded() && getView() != null) {
      return getView().findViewById(id);
    } else {
      finish();
      return null;
    }
  }

  @Override
  public Context getContext() {
    return getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view;
    try {
      view = onViewPage(inflater, container);
      // Root pages are wrapped in a plain frame, all others can be closed by swiping back
      if (this instanceof MainPage || this instanceof LoginPage || this instanceof PlayerPage) {
        view.setId(R.id.page_view);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.addView(view);
        frameLayout.setLayoutParams(container.getLayoutParams());
        if (this instanceof PlayerPage) {
          frameLayout.setBackgroundColor(Color.WHITE);
          frameLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        return frameLayout;
      } else {
        SwipeBackView frame = new SwipeBackView(container.getContext());
        view.setBackgroundColor(Color.WHITE);
        view.setClickable(true);
        frame.setContent(view, new SwipeBackView.OnSwipeListener() {
          @Override
          public void onCloseScreen() {
            finish();
          }
        });
        view = frame;
      }
      view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } catch (Throwable e) {
      Log.e("ErrorPage", String.valueOf(e));
      finish();
      return new View(getContext());
    }
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setRetainInstance(true);
    Bundle bundle = getArguments();
    if (bundle == null) bundle = new Bundle();
    onCreatePage(bundle);
    onConnectApp();
    if (!(this instanceof MainPage) && this instanceof LoginPage) {
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    onDisconnectApp();
  }
}
