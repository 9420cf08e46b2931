// The sanitizer HtmlSanitizer runs on a page's HTML before the page is shown: it drops scripts,
// event handler attributes and javascript: links, and hands back the rest of the document.
var pageSanitizer = {
    sanitize: function (html) {
        var doc = new DOMParser().parseFromString(html, "text/html");
        var scripts = doc.querySelectorAll("script");
        for (var i = 0; i < scripts.length; i++) {
            scripts[i].parentNode.removeChild(scripts[i]);
        }
        var elements = doc.getElementsByTagName("*");
        for (var e = 0; e < elements.length; e++) {
            var attributes = elements[e].attributes;
            for (var a = attributes.length - 1; a >= 0; a--) {
                var name = attributes[a].name.toLowerCase();
                var value = attributes[a].value.replace(/\s/g, "").toLowerCase();
                if (name.indexOf("on") === 0 || ((name === "href" || name === "src") && value.indexOf("javascript:") === 0)) {
                    elements[e].removeAttribute(attributes[a].name);
                }
            }
        }
        return "<!DOCTYPE html>" + doc.documentElement.outerHTML;
    }
};
