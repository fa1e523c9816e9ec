var CCI = CCI || {};
CCI.Navigation = { jumpToPageById: function (id) { location.href = 'cci-callback://gotoPage.cci?pageId=' + id; } };
function getPos(el) { var r = el.getBoundingClientRect(); return { x: r.left, y: r.top }; }
function getObjectBoxes() {
  var boxes = [], els = document.querySelectorAll('.widget');
  for (var i = 0; i < els.length; i++) { var p = getPos(els[i]); boxes.push({ x: p.x, y: p.y, w: els[i].offsetWidth, h: els[i].offsetHeight }); }
  app.setObjectBoxes(JSON.stringify(boxes));
}
function pageShown() { document.body.className = 'shown'; }
function pageHidden() { document.body.className = 'hidden'; }
