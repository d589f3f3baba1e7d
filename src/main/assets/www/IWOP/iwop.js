/*
 * IWOP bridge. The app evaluates this file in its web view (it may do so more than once).
 * A page calls iwop.<command>({...params, success: fn, fail: fn, progress: fn, complete: fn});
 * the command goes to Java through window.command.postMessage, and Java answers through
 * iwop.triggerSuccess / triggerFail / triggerProgress with the same callbackId.
 */
(function () {
    if (window.iwop) {
        return;
    }
    var callbacks = {};
    var seq = 0;

    function exec(command, options) {
        options = options || {};
        var params = {};
        var handlers = {};
        for (var key in options) {
            if (!options.hasOwnProperty(key)) continue;
            if (typeof options[key] === 'function') {
                handlers[key] = options[key];
            } else {
                params[key] = options[key];
            }
        }
        var id = command + '_' + (++seq) + '_' + new Date().getTime();
        callbacks[id] = handlers;
        window.command.postMessage(JSON.stringify({callbackId: id, command: command, params: params}));
        return id;
    }

    function finish(id, name, value) {
        var handlers = callbacks[id];
        if (!handlers) return;
        delete callbacks[id];
        if (handlers[name]) handlers[name](value);
        if (handlers.complete) handlers.complete(value);
    }

    var iwop = {
        exec: exec,
        triggerSuccess: function (id, value) {
            finish(id, 'success', value);
        },
        // (id, msg) | (id, code, details) | (id, code, details, msg)
        triggerFail: function (id, codeOrMsg, details, msg) {
            var error = arguments.length <= 2
                ? {msg: codeOrMsg}
                : {code: codeOrMsg, details: details, msg: arguments.length > 3 ? msg : null};
            finish(id, 'fail', error);
        },
        triggerProgress: function (id, progress, total, loaded) {
            var handlers = callbacks[id];
            if (handlers && handlers.progress) {
                handlers.progress({progress: progress, total: total, loaded: loaded});
            }
        }
    };

    var commands = ['testGo', 'chooseImage', 'getImageInfo', 'previewImage', 'showHikVision',
        'uploadFile', 'downloadFile', 'getSavedFileList', 'removeSavedFile', 'unBundleFile',
        'getBundleList', 'removeBundle', 'getFileInfo', 'getFileInfoInBundle', 'openDocument',
        'saveFile', 'request', 'saveImageToPhotosAlbum', 'addUploadTask', 'getUploadTaskList',
        'removeUploadTask', 'stopUploadTask', 'clearUploadTask', 'setStorage', 'getStorage',
        'getStorageInfo', 'removeStorage', 'clearStorage', 'checkSession', 'getUserInfo',
        'setNavigationBarTitle', 'navigateToHome'];
    commands.forEach(function (name) {
        iwop[name] = function (options) {
            return exec(name, options);
        };
    });

    window.iwop = iwop;
})();
