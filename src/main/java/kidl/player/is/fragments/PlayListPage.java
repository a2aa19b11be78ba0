package kidl.player.is.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import kidl.player.is.AppCenter;
import kidl.player.is.Helper;
import kidl.player.is.R;
import kidl.player.is.UI;
import kidl.player.is.adapters.MainAdapter;
import kidl.player.is.api.VKPlayer;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.AudioItemView;
import kidl.player.is.views.RecyclerListView;

public class PlayListPage extends Page implements AppCenter.AppListener {
  private ActionBar bar;
  private RecyclerListView list;
  private MainAdapter adapter;
  private boolean isSearch = false;
  private MenuItem playerItem;

  @Override
  public void onEvent(int id, Object... args) {
    if (id == AppCenter.UPDATE_AUDIO) {
      UI.post(new Runnable() {
        @Override
        public void run() {
          if (VKPlayer.getInstance().getAudios().size() == 0) finish();
          if (playBarIcon != null) {
            switch (VKPlayer.getInstance().status) {
              case VKPlayer.STATUS_PLAY:
                playerItem.setIcon(pauseBarIcon);
                break;
              default:
                playerItem.setIcon(playBarIcon);
            }
          }
        }
      });
    }
  }

  @Override
  public void onCreatePage(Bundle bundle) {
    bar.setNavigationIcon(R.mipmap.ic_back);
    bar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This replaces the listener set in onViewPage, so it too closes an open search first.
        if (isSearch) {
          isSearch = false;
          ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).onActionViewCollapsed();
        } else {
          finish();
        }
      }
    });
    bar.setTitle("Текущий плейлист");
    adapter.addItems(VKPlayer.getInstance().getAudios());
    list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        Helper.showAds();
        try {
          ArrayList<Object> itemArray = ((MainAdapter) list.getAdapter()).items;
          Object o = ((MainAdapter) list.getAdapter()).getItem(position);
          if (o instanceof VKAudio) {
            VKAudio audio = (VKAudio) o;
            if (audio.fromPhone || !TextUtils.isEmpty(audio.url)) {
              if (VKPlayer.getInstance().getStatus(audio.getItemId()) == VKPlayer.STATUS_DEFAULT && view instanceof AudioItemView)
                ((AudioItemView) view).showLoading();
              VKPlayer.getInstance().setAudios(itemArray, audio);
            } else {
              menuAudio(audio);
            }
          }
        } catch (Throwable ignore) {
        }
      }
    });
    list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
      @Override
      public boolean onItemClick(View view, int position) {
        if (adapter.isSwap) return false;
        try {
          Object o = ((MainAdapter) list.getAdapter()).getItem(position);
          if (o instanceof VKAudio) {
            VKAudio audio = (VKAudio) o;
            menuAudio(audio);
          }
        } catch (Throwable ignore) {
        }
        return true;
      }
    });
  }

  @Override
  public void onConnectApp() {
    AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
  }

  @Override
  public void onDisconnectApp() {
    AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
  }

  @Override
  public View onViewPage(LayoutInflater inflater, ViewGroup container) {
    adapter = new MainAdapter();
    FrameLayout frameLayout = new FrameLayout(getContext());

    bar = new ActionBar(getContext());
    final SearchView searchView;
    playerItem = null;
    try {
      bar.inflateMenu(R.menu.search);
      final Menu menu = bar.getMenu();

      playerItem = menu.add(Menu.NONE, 2, Menu.NONE, "");
      playerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      switch (VKPlayer.getInstance().status) {
        case VKPlayer.STATUS_PLAY:
          playerItem.setIcon(pauseBarIcon);
          break;
        default:
          playerItem.setIcon(playBarIcon);
      }
      playerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          Helper.showAds();
          switch (VKPlayer.getInstance().status) {
            case VKPlayer.STATUS_DEFAULT:
              Toast.makeText(getContext(), "Включите сначала музыку", Toast.LENGTH_SHORT).show();
              return false;
            default:
              open(PlayerPage.newInstance());
              return true;
          }
        }
      });

      final MenuItem swapItem = menu.add(Menu.NONE, 1, Menu.NONE, "");
      Drawable drawable = ContextCompat.getDrawable(getContext(), R.mipmap.ic_swap);
      drawable.setAlpha(120);
      swapItem.setIcon(drawable);
      swapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      swapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          adapter.isSwap = !adapter.isSwap;
          Toast.makeText(getContext(), adapter.isSwap ? "Перемещение включено" : "Перемещение отключено", Toast.LENGTH_SHORT).show();
          item.getIcon().setAlpha(adapter.isSwap ? 255 : 120);
          return true;
        }
      });

      searchView = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
      ImageView imageView = ((ImageView) searchView.findViewById(R.id.search_close_btn));
      imageView.setImageResource(R.mipmap.ic_close);
      imageView = ((ImageView) searchView.findViewById(R.id.search_button));
      imageView.setImageResource(R.mipmap.ic_search);
      final SearchView.SearchAutoComplete queryTextView = ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text));
      queryTextView.setTextColor(Color.WHITE);
      queryTextView.setHintTextColor(Color.parseColor("#80ffffff"));
      queryTextView.setHint("Поиск");
      UI.setCursorDrawableColor(queryTextView, Color.WHITE);
      queryTextView.setPadding(UI.dp(12), 0, 0, 0);
      searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);

      searchView.setOnSearchClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          isSearch = true;
          searchView.requestFocus();
        }
      });
      searchView.setOnCloseListener(new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
          isSearch = false;
          searchView.onActionViewCollapsed();
          searchView.clearFocus();
          return true;
        }
      });
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          open(SearchPage.newInstance(query));
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          list.search(newText);
          return true;
        }
      });
      bar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (isSearch) {
            isSearch = false;
            searchView.onActionViewCollapsed();
            searchView.clearFocus();
          } else {
            finish();
          }
        }
      });
    } catch (Throwable ignore) {
    }

    frameLayout.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
    list = new RecyclerListView(getContext());
    list.setItemAnimator(null);
    list.setInstantClick(true);
    list.setLayoutAnimation(null);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
      @Override
      public boolean supportsPredictiveItemAnimations() {
        return false;
      }
    };
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    list.setLayoutManager(layoutManager);
    list.setAdapter(adapter);
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new TouchHelperCallback());
    itemTouchHelper.attachToRecyclerView(list);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.setMargins(0, bar.marginTop, 0, 0);
    frameLayout.addView(list, params);

    return frameLayout;
  }

  public class TouchHelperCallback extends ItemTouchHelper.Callback {

    int dragFrom = -1, dragTo = -1;

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      // Only audio items (view type 1) can be dragged up and down
      if (viewHolder.getItemViewType() == 1) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
      }
      return makeMovementFlags(0, 0);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
      super.onSelectedChanged(viewHolder, actionState);

    }

    @Override
    public boolean isLongPressDragEnabled() {
      return adapter.isSwap;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
      return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      super.clearView(recyclerView, viewHolder);
      adapter.onItemMove(dragFrom, dragTo, true);
      dragFrom = dragTo = -1;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
      if (source.getItemViewType() != target.getItemViewType()) {
        return false;
      }
      final int fromPosition = source.getAdapterPosition();
      final int toPosition = target.getAdapterPosition();
      if (dragFrom == -1) {
        dragFrom = fromPosition;
      }
      dragTo = toPosition;
      adapter.onItemMove(fromPosition, toPosition, false);
      return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
  }

  public static PlayListPage newInstance() {
    return new PlayListPage();
  }
}
