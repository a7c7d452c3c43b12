var Century = window.Century || {};

Century.insertText = function (text, ident) {
    CenturyBase.insertText(String(text));
};

window.Century = Century;
