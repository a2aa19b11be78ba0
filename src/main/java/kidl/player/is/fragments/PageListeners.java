package kidl.player.is.fragments;

import kidl.player.is.BaseActivity;
import kidl.player.is.api.models.VKAudio;

public interface PageListeners {
  void onShowPage(Page page);

  void onFinishPage(Page page);

  void init();

  void menuAudio(VKAudio audio);

  void onCaptchaDialog(String captchaImg, String captchaSid, BaseActivity.OnVKCaptchaListener listener);
}
