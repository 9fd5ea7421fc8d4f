/*
 * Tags the shared scope for a sync failure with the session id and a fixed type, plus detail
 * fields for two exception classes. ClearSyncScopeConfigurer removes each tag set here.
 */
package com.ixsatra.app.utils;

import com.ixsatra.app.Exceptions;

import io.sentry.IScope;

import io.sentry.ScopeCallback;
import kotlin.jvm.internal.Intrinsics;

final class SyncExceptionScopeConfigurer implements ScopeCallback {
    final String sessionId;
    final Throwable throwable;

    @Override
    public final void run(IScope scope) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        scope.setTag("sync_session_id", this.sessionId);
        scope.setTag("type", "sync_exception");
        if (this.throwable instanceof Exceptions.SyncBackendOriginatedException) {
            Exceptions.SyncBackendOriginatedException backendException = (Exceptions.SyncBackendOriginatedException) this.throwable;
            scope.setTag("subtype", backendException.subtype);
            // errorCode is unboxed without a check, so it must be non-null here, unlike
            // serverErrorCode below.
            scope.setTag("error_code", String.valueOf(backendException.errorCode.intValue()));
            scope.setTag("error_message", backendException.errorMessage);
            if (backendException.serverErrorCode != null) {
                scope.setTag("server_error_code", String.valueOf(backendException.serverErrorCode.intValue()));
            }

            CharSequence serverErrorMessage = backendException.serverErrorMessage;
            // An empty message sets no tag, the same as a null one.
            if (serverErrorMessage != null && serverErrorMessage.length() != 0) {
                scope.setTag("server_error_message", backendException.serverErrorMessage);
            }
        } else if (this.throwable instanceof Exceptions.SyncConflictException) {
            scope.setTag("subtype", ((Exceptions.SyncConflictException) this.throwable).subtype);
        }
    }

    SyncExceptionScopeConfigurer(String sessionId, Throwable throwable) {
        this.sessionId = sessionId;
        this.throwable = throwable;
    }
}
