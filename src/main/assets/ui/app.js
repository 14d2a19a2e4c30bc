// The page: the model panel and the chat, driving Native (Bridge) and taking its App callbacks.
var App = (function () {
  var $ = function (id) { return document.getElementById(id); };
  var history = [], reply = null, replyText = '';

  function add(cls, text) {
    var d = document.createElement('div');
    d.className = 'msg ' + cls;
    d.textContent = text;
    $('list').appendChild(d);
    $('list').scrollTop = $('list').scrollHeight;
    return d;
  }
  function busy(b) { $('send').disabled = b; $('stop').disabled = !b; }
  function refresh() {
    var s = JSON.parse(Native.status());
    $('status').textContent = (s.ready ? '模型已就绪' : '模型未下载') + '，' + (s.size / 1048576).toFixed(1) + ' MB'
      + (s.engine ? (s.loaded ? '，已加载' : '') : '，本机不支持推理引擎');
  }

  $('modelBtn').onclick = function () { $('panel').hidden = !$('panel').hidden; refresh(); };
  $('download').onclick = function () { $('dl').textContent = '连接中…'; Native.download(''); };
  $('cancel').onclick = function () { Native.cancelDownload(); };
  $('delete').onclick = function () { Native.deleteModel(); refresh(); };
  $('stop').onclick = function () { Native.stop(); };
  $('send').onclick = function () {
    var text = $('input').value.trim();
    if (!text) return;
    $('input').value = '';
    add('user', text);
    history.push({ role: 'user', content: text });
    reply = add('bot', '');
    replyText = '';
    busy(true);
    Native.send(JSON.stringify({ messages: history, maxTokens: 160, temperature: 0.7 }));
  };
  busy(false);
  refresh();
  Native.warmUp();

  return {
    onProgress: function (got, total, status) {
      got = +got; total = +total;
      if (total > 0) $('bar').value = got / total;
      var t = { done: '下载完成', incomplete: '下载不完整，再点下载可续传', cancelled: '已取消' }[status];
      if (!t) t = status.indexOf('downloading:') === 0 ? '下载中 ' + status.slice(12) + ' KB/s' : '下载出错：' + status.slice(6);
      $('dl').textContent = t + '（' + (got / 1048576).toFixed(1) + ' MB）';
      if (status === 'done') { refresh(); Native.warmUp(); }
    },
    onWarm: function () { refresh(); },
    onDelta: function (piece) { replyText += piece; reply.textContent = replyText; },
    onDone: function (meta) {
      var m = JSON.parse(meta);
      history.push({ role: 'assistant', content: replyText });
      add('meta', m.tokens + ' 个词元，' + m.ms + ' 毫秒，' + m.tps + ' 词元/秒');
      busy(false);
    },
    onError: function (message) { add('error', message); busy(false); },
    onBack: function () {
      if ($('panel').hidden) return false;
      $('panel').hidden = true;
      return true;
    }
  };
})();
