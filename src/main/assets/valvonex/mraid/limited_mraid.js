/*
 * Run in the ad's web view while the page loads, before mraid.js arrives: a limited mraid object
 * in the loading state, so a creative that touches mraid early does not fail. Listeners added here
 * are kept for mraid.js, which takes them over.
 */
(function () {
    if (typeof window.mraid !== 'undefined') {
        return;
    }
    var pending = [];
    window.valvonexPendingMraidListeners = pending;
    window.mraid = {
        getVersion: function () { return '3.0'; },
        getState: function () { return 'loading'; },
        isViewable: function () { return false; },
        addEventListener: function (event, listener) {
            pending.push({ event: event, listener: listener });
        },
        removeEventListener: function (event, listener) {
            for (var i = pending.length - 1; i >= 0; i--) {
                if (pending[i].event === event && (listener === undefined || pending[i].listener === listener)) {
                    pending.splice(i, 1);
                }
            }
        }
    };
})();
