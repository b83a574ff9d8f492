/*
 * Picks the top-level screen from the view model's state: signed-in users see the home screen and
 * everyone else the authentication screen. State flows down from the view model, and user actions
 * flow back up through method references to its functions.
 */
package net.melsavo.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import net.melsavo.app.ui.auth.AuthScreen
import net.melsavo.app.ui.home.HomeScreen

/**
 * The default argument gets the view model scoped to the current owner, so recompositions reuse
 * the same instance instead of creating a new one.
 */
@Composable
fun MelsaVoRoot(viewModel: MelsaVoViewModel = viewModel()) {
    // Collecting the state makes this function recompose on each new emission.
    val state by viewModel.state.collectAsState()

    // When isSignedIn turns false after signOut, the next recomposition switches to the
    // authentication screen.
    if (state.isSignedIn) {
        HomeScreen(
            state = state,
            onSignOut = viewModel::signOut,
            onSendVerificationEmail = viewModel::sendVerificationEmail,
            onBanProfile = viewModel::banProfile,
            onKickProfile = viewModel::kickProfile,
            onDeleteProfile = viewModel::deleteProfile,
            onOpenDm = viewModel::openDm,
            onOpenExistingDm = viewModel::openExistingDm,
            onCloseDm = viewModel::closeDm,
            onSendMessage = viewModel::sendMessage,
            onLikeProfile = viewModel::likeProfile,
            onSaveSocialSettings = viewModel::saveSocialSettings,
            onReportProfile = viewModel::reportProfile,
            onReportOpenChat = viewModel::reportOpenChat,
            onBlockProfile = viewModel::blockProfile,
            onResolveReport = viewModel::resolveReport,
        )
    } else {
        // The authentication screen gets only the loading, message and email-code fields, not the
        // whole state.
        AuthScreen(
            isLoading = state.isLoading,
            error = state.error,
            notice = state.notice,
            isEmailCodeSent = state.isEmailCodeSent,
            isEmailCodeVerified = state.isEmailCodeVerified,
            onSignIn = viewModel::signIn,
            onCreateAccount = viewModel::createAccount,
            onSendTemporaryCode = viewModel::sendTemporaryCode,
            onVerifyTemporaryCode = viewModel::verifyTemporaryCode,
            onSendPasswordReset = viewModel::sendPasswordReset,
        )
    }
}
