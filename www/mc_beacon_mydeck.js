var exec = require('cordova/exec');

var SERVICE = 'McBeaconMyDeck';

module.exports = {
    init: function (mallId, userId, mydeckLanguage, appName, success, error) {
        exec(success, error, SERVICE, 'cdv_init', [mallId, userId, mydeckLanguage, appName]);
    },
    regionWelcome: function (message, success, error) {
        exec(success, error, SERVICE, 'cdv_regionWelcome', [message]);
    },
    onSecurityBeacon: function (success, error) {
        exec(success, error, SERVICE, 'cdv_onSecurityBeacon', []);
    },
    onMessageBeacon: function (success, error) {
        exec(success, error, SERVICE, 'cdv_onMessageBeacon', []);
    }
};
