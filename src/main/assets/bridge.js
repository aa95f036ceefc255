/*
 * Bridge run on own-site pages. Web.view puts window.__avtDark and window.__avtEmbed ahead of
 * it and Web runs it up to three times a page, so a second run only refreshes the root classes.
 * It talks to the app only through prompt("avt:NAME", argument), which Web.command answers:
 * share, and a file save as begin -> chunk "id,base64" ... -> end id (abort or failed on error).
 */
(function () {
  var root = document.documentElement;

  function flag(name, on) {
    var list = (root.className || '').split(/\s+/), kept = [], i;
    for (i = 0; i < list.length; i++) if (list[i] && list[i] !== name) kept.push(list[i]);
    if (on) kept.push(name);
    root.className = kept.join(' ');
  }

  if (root) {
    flag('avt-dark', window.__avtDark);
    flag('avt-embed', window.__avtEmbed);
  }
  if (window.__avtBridge) return;
  window.__avtBridge = true;

  function ask(name, argument) {
    return prompt('avt:' + name, argument);
  }

  // Sends base64 text in pieces whose length is a multiple of 4, so each decodes on its own.
  function save(name, type, data) {
    var id = ask('begin', JSON.stringify({name: name, type: type}));
    if (!id) return;
    for (var at = 0; at < data.length; at += 65536) {
      if (ask('chunk', id + ',' + data.substring(at, at + 65536)) !== 'ok') {
        ask('failed', id);
        return;
      }
    }
    ask('end', id);
  }

  // A data: address: base64 goes as it is, other text is percent-decoded to bytes first.
  function saveData(name, url) {
    var comma = url.indexOf(','), head = url.substring(5, comma), body = url.substring(comma + 1);
    var type = head.split(';')[0] || 'application/octet-stream';
    if (/;base64$/i.test(head)) return save(name, type, body.replace(/\s/g, ''));
    var bytes = unescape(body);
    if (/[^\x00-\xff]/.test(bytes)) bytes = unescape(encodeURIComponent(bytes));
    save(name, type, btoa(bytes));
  }

  function saveBlob(name, url) {
    var request = new XMLHttpRequest();
    request.open('GET', url);
    request.responseType = 'blob';
    request.onload = function () {
      var reader = new FileReader();
      reader.onload = function () { saveData(name, String(reader.result)); };
      reader.onerror = function () { ask('failed', ''); };
      reader.readAsDataURL(request.response);
    };
    request.onerror = function () { ask('failed', ''); };
    request.send();
  }

  // WebView's download listener can't fetch blob: or data: addresses, so those links save here.
  document.addEventListener('click', function (event) {
    var a = event.target;
    while (a && !(a.tagName === 'A' && a.hasAttribute('download'))) a = a.parentElement;
    if (!a || !/^(blob|data):/i.test(a.href)) return;
    event.preventDefault();
    var name = a.getAttribute('download') || 'file';
    if (/^data:/i.test(a.href)) saveData(name, a.href);
    else saveBlob(name, a.href);
  }, true);

  // WebView has no share sheet of its own; the page's share calls go to the app's.
  navigator.share = function (data) {
    data = data || {};
    var parts = [data.title, data.text, data.url], text = [];
    for (var i = 0; i < parts.length; i++) if (parts[i]) text.push(parts[i]);
    ask('share', text.join('\n'));
    return window.Promise ? Promise.resolve() : undefined;
  };
})();
