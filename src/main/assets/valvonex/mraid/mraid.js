/*
 * The MRAID 3.0 container of the Valvonex SDK.  The ad calls window.mraid; mraid calls the native
 * side through the ValvonexMraidJsBridge object (MraidFacade), and the native side reports back
 * through the valvonex.sdk functions at the end of this file.
 */
(function () {
    var bridge = window.ValvonexMraidJsBridge;

    var VERSION = '3.0';
    var EVENTS = ['error', 'ready', 'sizeChange', 'stateChange', 'viewableChange', 'exposureChange', 'audioVolumeChange'];
    var FEATURES = ['sms', 'tel', 'calendar', 'storePicture', 'inlineVideo', 'vpaid', 'location'];

    var state = 'loading';
    var placementType = 'inline';
    var viewable = false;
    var anchors = {};
    var listeners = {};
    var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
    var resizeProperties = null;

    function parse(json, fallback) {
        try {
            return json ? JSON.parse(json) : fallback;
        } catch (e) {
            return fallback;
        }
    }

    function fire(event) {
        var args = Array.prototype.slice.call(arguments, 1);
        var eventListeners = (listeners[event] || []).slice();
        for (var i = 0; i < eventListeners.length; i++) {
            try {
                eventListeners[i].apply(window, args);
            } catch (e) {
                if (window.console) {
                    console.log('mraid ' + event + ' listener failed: ' + e);
                }
            }
        }
    }

    function fireError(message, action) {
        fire('error', message, action);
    }

    function setState(newState) {
        if (state !== newState) {
            state = newState;
            fire('stateChange', state);
        }
    }

    function setViewable(newViewable) {
        if (viewable !== newViewable) {
            viewable = newViewable;
            fire('viewableChange', viewable);
        }
    }

    function screenSize() {
        return parse(bridge.getScreenSize(), { width: 0, height: 0 });
    }

    function closeRules(position) {
        switch (position) {
            case 'top-left':
                return [anchors.ALIGN_PARENT_LEFT, anchors.ALIGN_PARENT_TOP];
            case 'top-center':
                return [anchors.CENTER_HORIZONTAL, anchors.ALIGN_PARENT_TOP];
            case 'center':
                return [anchors.CENTER_HORIZONTAL, anchors.CENTER_VERTICAL];
            case 'bottom-left':
                return [anchors.ALIGN_PARENT_LEFT, anchors.ALIGN_PARENT_BOTTOM];
            case 'bottom-center':
                return [anchors.CENTER_HORIZONTAL, anchors.ALIGN_PARENT_BOTTOM];
            case 'bottom-right':
                return [anchors.ALIGN_PARENT_RIGHT, anchors.ALIGN_PARENT_BOTTOM];
            case 'top-right':
                return [anchors.ALIGN_PARENT_RIGHT, anchors.ALIGN_PARENT_TOP];
            default:
                return null;
        }
    }

    var mraid = {
        getVersion: function () {
            return VERSION;
        },

        getState: function () {
            return state;
        },

        getPlacementType: function () {
            return placementType;
        },

        isViewable: function () {
            return viewable;
        },

        addEventListener: function (event, listener) {
            if (EVENTS.indexOf(event) < 0 || typeof listener !== 'function') {
                fireError('Unknown event or listener is not a function: ' + event, 'addEventListener');
                return;
            }
            listeners[event] = listeners[event] || [];
            if (listeners[event].indexOf(listener) < 0) {
                listeners[event].push(listener);
            }
        },

        removeEventListener: function (event, listener) {
            if (!listeners[event]) {
                return;
            }
            if (listener === undefined) {
                listeners[event] = [];
            } else {
                var index = listeners[event].indexOf(listener);
                if (index >= 0) {
                    listeners[event].splice(index, 1);
                }
            }
        },

        open: function (url) {
            if (!url) {
                fireError('No URL to open', 'open');
                return;
            }
            bridge.openUrl(url);
        },

        playVideo: function (url) {
            mraid.open(url);
        },

        close: function () {
            if (state === 'expanded') {
                bridge.collapseExpandedAd();
            } else if (state === 'resized') {
                bridge.collapseResizedAd();
            } else if (state === 'default') {
                bridge.dismissAd();
            }
        },

        unload: function () {
            bridge.failAd();
        },

        expand: function (url) {
            if (placementType === 'interstitial' || (state !== 'default' && state !== 'resized')) {
                fireError('Cannot expand in state ' + state, 'expand');
                return;
            }
            var screen = screenSize();
            var width = expandProperties.width > 0 ? expandProperties.width : screen.width;
            var height = expandProperties.height > 0 ? expandProperties.height : screen.height;
            bridge.expandAd(url || '', width, height, !!expandProperties.useCustomClose,
                !!orientationProperties.allowOrientationChange, orientationProperties.forceOrientation || 'none');
        },

        getExpandProperties: function () {
            var screen = screenSize();
            return {
                width: expandProperties.width > 0 ? expandProperties.width : screen.width,
                height: expandProperties.height > 0 ? expandProperties.height : screen.height,
                useCustomClose: expandProperties.useCustomClose,
                isModal: true
            };
        },

        setExpandProperties: function (properties) {
            if (!properties) {
                return;
            }
            if (properties.width !== undefined) {
                expandProperties.width = properties.width;
            }
            if (properties.height !== undefined) {
                expandProperties.height = properties.height;
            }
            if (properties.useCustomClose !== undefined) {
                expandProperties.useCustomClose = !!properties.useCustomClose;
            }
        },

        useCustomClose: function (useCustomClose) {
            expandProperties.useCustomClose = !!useCustomClose;
        },

        getOrientationProperties: function () {
            return {
                allowOrientationChange: orientationProperties.allowOrientationChange,
                forceOrientation: orientationProperties.forceOrientation
            };
        },

        setOrientationProperties: function (properties) {
            if (!properties) {
                return;
            }
            if (properties.allowOrientationChange !== undefined) {
                orientationProperties.allowOrientationChange = !!properties.allowOrientationChange;
            }
            if (properties.forceOrientation !== undefined) {
                if (['portrait', 'landscape', 'none'].indexOf(properties.forceOrientation) < 0) {
                    fireError('Invalid forceOrientation: ' + properties.forceOrientation, 'setOrientationProperties');
                    return;
                }
                orientationProperties.forceOrientation = properties.forceOrientation;
            }
            if (state === 'expanded' || placementType === 'interstitial') {
                bridge.setOrientationRules(orientationProperties.allowOrientationChange, orientationProperties.forceOrientation);
            }
        },

        getResizeProperties: function () {
            return resizeProperties;
        },

        setResizeProperties: function (properties) {
            if (!properties || !(properties.width >= 50) || !(properties.height >= 50) ||
                    properties.offsetX === undefined || properties.offsetY === undefined) {
                fireError('Resize properties need width and height of at least 50, offsetX and offsetY', 'setResizeProperties');
                return;
            }
            var position = properties.customClosePosition || 'top-right';
            if (!closeRules(position)) {
                fireError('Invalid customClosePosition: ' + position, 'setResizeProperties');
                return;
            }
            resizeProperties = {
                width: properties.width,
                height: properties.height,
                offsetX: properties.offsetX,
                offsetY: properties.offsetY,
                customClosePosition: position,
                allowOffscreen: properties.allowOffscreen !== false
            };
        },

        resize: function () {
            if (placementType === 'interstitial' || state === 'expanded' || state === 'loading' || state === 'hidden') {
                fireError('Cannot resize in state ' + state, 'resize');
                return;
            }
            if (!resizeProperties) {
                fireError('Resize properties are not set', 'resize');
                return;
            }
            var rules = closeRules(resizeProperties.customClosePosition);
            bridge.resizeAd(defaultPosition.x + resizeProperties.offsetX, defaultPosition.y + resizeProperties.offsetY,
                resizeProperties.width, resizeProperties.height, rules[0], rules[1]);
        },

        getCurrentPosition: function () {
            currentPosition = parse(bridge.getCurrentPosition(), currentPosition);
            return currentPosition;
        },

        getDefaultPosition: function () {
            return defaultPosition;
        },

        getMaxSize: function () {
            return parse(bridge.getMaxSize(), { width: 0, height: 0 });
        },

        getScreenSize: function () {
            return screenSize();
        },

        getLocation: function () {
            var location = parse(bridge.getLocation(), null);
            if (!location) {
                return -1;
            }
            return { lat: location.lat, lon: location.lon, type: 1, accuracy: location.accuracy, lastfix: location.time };
        },

        supports: function (feature) {
            if (FEATURES.indexOf(feature) < 0) {
                return false;
            }
            if (feature === 'vpaid') {
                return false;
            }
            if (feature === 'location') {
                return bridge.getLocation() != null;
            }
            return bridge.supports(feature);
        },

        storePicture: function (url) {
            if (!bridge.supports('storePicture')) {
                fireError('Storing pictures is not supported', 'storePicture');
                return;
            }
            if (!bridge.requestUserPermission('Save picture', 'Save this picture to your gallery?')) {
                return;
            }
            if (!bridge.storePicture(url)) {
                fireError('The picture could not be stored', 'storePicture');
            }
        },

        createCalendarEvent: function (parameters) {
            if (!bridge.supports('calendar')) {
                fireError('Calendar events are not supported', 'createCalendarEvent');
                return;
            }
            var extras = {};
            if (parameters.description) {
                extras.title = { type: 'String', value: parameters.description };
            }
            if (parameters.summary) {
                extras.description = { type: 'String', value: parameters.summary };
            }
            if (parameters.location) {
                extras.eventLocation = { type: 'String', value: parameters.location };
            }
            if (parameters.start) {
                extras.beginTime = { type: 'Long', value: new Date(parameters.start).getTime() };
            }
            if (parameters.end) {
                extras.endTime = { type: 'Long', value: new Date(parameters.end).getTime() };
            }
            bridge.startActivity('android.intent.action.INSERT', 'content://com.android.calendar/events', JSON.stringify(extras));
        }
    };

    // Take over the listeners added to the limited mraid object while the page loaded
    var pending = window.valvonexPendingMraidListeners || [];
    for (var i = 0; i < pending.length; i++) {
        mraid.addEventListener(pending[i].event, pending[i].listener);
    }
    window.valvonexPendingMraidListeners = [];

    window.mraid = mraid;

    window.MRAID_ENV = {
        version: VERSION,
        sdk: 'valvonex',
        sdkVersion: bridge.getSdkVersion(),
        appId: bridge.getAppId(),
        ifa: bridge.getAdid(),
        limitAdTracking: bridge.getLimitAdTracking(),
        coppa: bridge.getCoppa() === 'true'
    };

    // Called by the native side (MraidFacade)
    window.valvonex = window.valvonex || {};
    window.valvonex.sdk = {
        init: function (adType, anchorValues) {
            anchors = anchorValues || {};
            placementType = (adType === 'INTERSTITIAL') ? 'interstitial' : 'inline';
            if (state === 'loading') {
                setState('default');
                fire('ready');
            }
        },

        onHostReady: function (position) {
            defaultPosition = position;
            currentPosition = position;
            fire('sizeChange', position.width, position.height);
        },

        onExposureUpdated: function (x, y, width, height) {
            var area = currentPosition.width * currentPosition.height;
            var percentage = area > 0 ? Math.min(100, (width * height * 100) / area) : 0;
            var visibleRectangle = (width > 0 && height > 0) ? { x: x, y: y, width: width, height: height } : null;
            setViewable(percentage > 0);
            fire('exposureChange', percentage, visibleRectangle, null);
        },

        onVolumeChanged: function (volume) {
            fire('audioVolumeChange', volume);
        },

        onAdExpanded: function () {
            setState('expanded');
            mraid.getCurrentPosition();
            fire('sizeChange', currentPosition.width, currentPosition.height);
        },

        onAdResized: function () {
            setState('resized');
            if (resizeProperties) {
                currentPosition = {
                    x: defaultPosition.x + resizeProperties.offsetX,
                    y: defaultPosition.y + resizeProperties.offsetY,
                    width: resizeProperties.width,
                    height: resizeProperties.height
                };
                fire('sizeChange', currentPosition.width, currentPosition.height);
            }
        },

        onAdCollapsed: function () {
            setState('default');
            currentPosition = defaultPosition;
            fire('sizeChange', currentPosition.width, currentPosition.height);
        },

        onAdDismissed: function () {
            setViewable(false);
            setState('hidden');
        },

        onAdFailedToExpand: function (message) {
            fireError(message, 'expand');
        },

        onAdSizeChangedDueToDeviceRotation: function () {
            mraid.getCurrentPosition();
            fire('sizeChange', currentPosition.width, currentPosition.height);
        }
    };
})();
