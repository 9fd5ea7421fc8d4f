package com.ixsatra.app.utils;

import com.ixsatra.app.Exceptions;

import io.sentry.y0;

import unnamed.iu2;
import unnamed.Intrinsics;

final class SyncExceptionScopeConfigurer implements iu2 {
    final String sessionId;
    final Throwable throwable;

    @Override
    public final void a(y0 scope) {
        Intrinsics.g(scope, "scope");
        scope.v("sync_session_id", this.sessionId);
        scope.v("type", "sync_exception");
        // Only these two exception types add detail. Any other throwable gets only the session id
        // and type.
        if (this.throwable instanceof Exceptions.SyncBackendOriginatedException) {
            Exceptions.SyncBackendOriginatedException backendException = (Exceptions.SyncBackendOriginatedException) this.throwable;
            scope.v("subtype", backendException.subtype);
            // errorCode is unboxed without a check, so it must be non-null. serverErrorCode below
            // is optional.
            scope.v("error_code", String.valueOf(backendException.errorCode.intValue()));
            scope.v("error_message", backendException.errorMessage);
            if (backendException.serverErrorCode != null) {
                scope.v("server_error_code", String.valueOf(backendException.serverErrorCode.intValue()));
            }

            CharSequence serverErrorMessage = backendException.serverErrorMessage;
            // A null or empty server message adds no key.
            if (serverErrorMessage != null && serverErrorMessage.length() != 0) {
                scope.v("server_error_message", backendException.serverErrorMessage);
            }
        } else if (this.throwable instanceof Exceptions.SyncConflictException) {
            scope.v("subtype", ((Exceptions.SyncConflictException) this.throwable).subtype);
        }
    }

    SyncExceptionScopeConfigurer(String sessionId, Throwable throwable) {
        this.sessionId = sessionId;
        this.throwable = throwable;
    }
}
