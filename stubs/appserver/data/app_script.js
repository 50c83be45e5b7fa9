/* Injected into the shop's pages by the app. Served by the local stand-in server ({{VARIANT}}).
 * script_api stamp: {{SCRIPT_API}} */
(function () {
  if (window.byappsInjected) return;
  window.byappsInjected = '{{SCRIPT_API}}';
  var base = '{{BASE}}';
  document.addEventListener('DOMContentLoaded', function () {
    var links = document.querySelectorAll('a[data-cart]');
    for (var i = 0; i < links.length; i++) {
      links[i].addEventListener('click', function () {
        try { console.log('byapps cart:' + this.getAttribute('data-cart')); } catch (e) {}
      });
    }
    document.documentElement.setAttribute('data-byapps', window.byappsInjected);
    if (location.href.indexOf(base) !== 0) console.log('byapps: page outside ' + base);
  });
})();
