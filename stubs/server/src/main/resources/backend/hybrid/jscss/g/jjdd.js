// Page script of the web client: the native bridges are window.client, view, audio, socket.
var $gJjdd = {
  closeNativeWebView: function (url) { view.loadUrl('bodyView', url); },
  goVideoAuth: function () { view.loadUrl('bodyView', '/'); },
  videoAuthDone: function (code) { view.toast(code == '0' ? '视频已上传，等待审核' : '视频上传失败', 1); }
};
var $gView = { goNotificationUrl: function (fragment) { view.loadUrl('bodyView', fragment || '/'); } };
var $gIM2 = { chatPageCloseCallback: function (url) { view.closeChatPage(); if (url) { view.loadUrl('bodyView', url); } } };
document.keyEvent = { backTrigger: function () { view.back(); } };
var keyEvent = { menuTrigger: function () {}, searchTrigger: function () {} };
function AndroidBackButtonEvent() { view.back(); }
function socketOnData(data) { var n = document.getElementById('unread'); if (n) { n.innerHTML = data; } }
