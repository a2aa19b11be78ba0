package kidl.player.is.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import kidl.player.is.UI;

public class NewAppPage extends Page {

  @Override
  public void onCreatePage(Bundle bundle) {

  }

  @Override
  public void onConnectApp() {

  }

  @Override
  public void onDisconnectApp() {

  }

  @Override
  public View onViewPage(LayoutInflater inflater, ViewGroup container) {
    final String newApp = getArguments().getString("new_app", "example.player.music");
    ScrollView content = new ScrollView(getContext());
    LinearLayout layout = new LinearLayout(getContext());
    if (UI.statusBarHeight != 0) layout.setPadding(0, UI.statusBarHeight, 0, 0);
    layout.setOrientation(LinearLayout.VERTICAL);
    content.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    {
      TextView textView = new TextView(getContext());
      textView.setGravity(Gravity.CENTER);
      textView.setTextColor(Color.BLACK);
      textView.setText("Старую версию приложения удалили. Установите новую версию, что бы продолжить пользоваться приложением.");
      layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    {
      Button button = new Button(getContext());
      button.setText("Установить");
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + newApp)));
          } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + newApp)));
          }
        }
      });
      layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    {
      TextView textView = new TextView(getContext());
      textView.setGravity(Gravity.CENTER);
      textView.setTextColor(Color.BLACK);
      textView.setAutoLinkMask(Linkify.ALL);
      textView.setText(Html.fromHtml("Во всем виновата <b>Анна Петрова</b> из Warner Music. <b>ОНА ОТПРАВЛЯЕТ ЖАЛОБЫ В GOOGLE PLAY И ПРИЛОЖЕНИЯ УДАЛЯЮТ</b>, это она называет \"работой по всем направлениям.\" Жаловаться в сам ВК по странице https://vk.com/dmca она не хочет, и хочет удалять приложения. Мобильный номер: +7 000 000-00-00 . Email: anna.petrova@mail.example , Её фейсбук: https://social.example/anna.petrova . Мы пытались объяснить ей что она не права, и жалобы нужно отправлять только в сам ВК, но она нас не понимает и отправляет жалобы в Google Play :( "));
      layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    {
      Button button = new Button(getContext());
      button.setText("Написать Анне");
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(Intent.ACTION_SENDTO);
          intent.setData(Uri.parse("mailto:anna.petrova@mail.example"));
          try {
            startActivity(Intent.createChooser(intent, "Письмо Анне"));
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Установите GMail", Toast.LENGTH_SHORT).show();
          }

        }
      });
      layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    return content;
  }

  public static NewAppPage newInstance(String packageName) {
    Bundle args = new Bundle();
    args.putString("new_app", packageName);
    NewAppPage page = new NewAppPage();
    page.setArguments(args);
    return page;
  }
}
