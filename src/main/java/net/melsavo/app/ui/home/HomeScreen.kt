/*
 * Builds the signed-in home UI in Jetpack Compose: a scaffold with a top bar, a bottom navigation
 * bar and a content area. The content area shows an open chat, a profile picked in Discover, or
 * one of the Discover, DMs, Profile and Admin tabs. HomeScreen reads all data from MelsaVoState
 * and sends every user action back out through its callbacks. The composables here keep only local
 * UI state: the chosen tab, the viewed profile, filter values, form drafts and the chat draft. Tab
 * content is built from small shared pieces (SurfaceBlock, StatusBlock, SectionHeader,
 * ChoiceChips, ProfilePhoto) so cards and banners look the same everywhere.
 */
package net.melsavo.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import net.melsavo.app.model.ChatPreview
import net.melsavo.app.model.DirectMessage
import net.melsavo.app.model.SafetyReport
import net.melsavo.app.model.SocialNotification
import net.melsavo.app.model.WolfProfile
import net.melsavo.app.ui.MelsaVoState
import net.melsavo.app.ui.auth.orientationOptions
import net.melsavo.app.ui.auth.romanceOptions
import net.melsavo.app.ui.components.WolfLogo

/**
 * The label is also the key HomeScreen matches in its when, so the text here must stay identical
 * to the strings compared there.
 */
private data class TabItem(val label: String, val icon: ImageVector)

private val privacyOptions = listOf("Todos", "Solo moots", "Nadie")

/**
 * The order fixes the tab indexes: 0 Descubrir, 1 DMs, 2 Perfil. HomeScreen appends Admin as index
 * 3 for admins.
 */
private val baseTabs = listOf(
    TabItem("Descubrir", Icons.Rounded.Explore),
    TabItem("DMs", Icons.Rounded.ChatBubble),
    TabItem("Perfil", Icons.Rounded.Person),
)

/**
 * HomeScreen holds only the tab index and the profile opened from Discover. Every other callback
 * is passed unchanged to the child that triggers it, so state changes happen wherever those
 * callbacks lead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: MelsaVoState,
    onSignOut: () -> Unit,
    onSendVerificationEmail: () -> Unit,
    onBanProfile: (String) -> Unit,
    onKickProfile: (String) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onOpenDm: (String) -> Unit,
    onOpenExistingDm: (String) -> Unit,
    onCloseDm: () -> Unit,
    onSendMessage: (String) -> Unit,
    onLikeProfile: (String) -> Unit,
    onSaveSocialSettings: (String, String, String, String, String, String) -> Unit,
    onReportProfile: (String, String) -> Unit,
    onReportOpenChat: (String) -> Unit,
    onBlockProfile: (String) -> Unit,
    onResolveReport: (String) -> Unit,
) {
    /**
     * Index into tabs. It starts at 0, so the screen opens on Descubrir.
     */
    var selectedTab by remember { mutableIntStateOf(0) }
    /**
     * Keyed on isAdmin, so the list is rebuilt only when admin status changes. Admins get four
     * tabs and everyone else gets three.
     */
    val tabs = remember(state.isAdmin) {
        if (state.isAdmin) baseTabs + TabItem("Admin", Icons.Rounded.Security) else baseTabs
    }
    /**
     * Set when a Discover card is tapped. It is cleared by the profile's back button or by tapping
     * any tab.
     */
    var selectedProfile by remember { mutableStateOf<WolfProfile?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { HomeTopBarTitle() },
                actions = { HomeSignOutAction(onSignOut = onSignOut) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        bottomBar = {
            NavigationBar {
                // Tapping any tab, including the current one, also drops the viewed profile, so
                // the bar works as a way out of ProfileDetail. It does not touch state.openChatId,
                // so an open chat keeps priority until onCloseDm is used.
                HomeNavigationTabs(tabs = tabs, selectedTab = selectedTab, onSelectTab = { selectedTab = it; selectedProfile = null })
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
        ) {
            // An open chat wins over a selected profile, which wins over the current tab.
            when {
                // The open chat is driven by state rather than local variables, so leaving it goes
                // through onCloseDm.
                state.openChatId != null -> ChatDetail(
                    chatId = state.openChatId,
                    messages = state.messages,
                    currentUserId = state.currentUserId,
                    onBack = onCloseDm,
                    onSend = onSendMessage,
                    onReport = onReportOpenChat,
                )

                // The !! is needed because a delegated local var like selectedProfile cannot be
                // smart-cast, even after the null check in this branch.
                selectedProfile != null -> ProfileDetail(
                    profile = selectedProfile!!,
                    currentUserId = state.currentUserId,
                    mootIds = state.mootIds,
                    blockedIds = state.blockedIds,
                    onBack = { selectedProfile = null },
                    onOpenDm = onOpenDm,
                    onLike = onLikeProfile,
                    onReport = onReportProfile,
                    onBlock = onBlockProfile,
                )

                // Content is chosen by label, not by index, so the same checks work whether or not
                // the Admin tab is present. Perfil, and any label not matched here, falls through
                // to the else branch.
                tabs[selectedTab].label == "Descubrir" -> DiscoverTab(
                    profiles = state.profiles,
                    serviceWarnings = state.serviceWarnings,
                    error = state.error,
                    notice = state.notice,
                    onOpenProfile = { selectedProfile = it },
                )

                // A DM row opens by chat id through onOpenExistingDm. ProfileDetail receives
                // onOpenDm instead.
                tabs[selectedTab].label == "DMs" -> DmsTab(state.chats, onOpenExistingDm = onOpenExistingDm)
                // This branch is reachable only when tabs contains the Admin item, which
                // HomeScreen adds only while state.isAdmin is true.
                tabs[selectedTab].label == "Admin" -> AdminTab(
                    profiles = state.profiles,
                    reports = state.reports,
                    onBanProfile = onBanProfile,
                    onKickProfile = onKickProfile,
                    onDeleteProfile = onDeleteProfile,
                    onResolveReport = onResolveReport,
                )

                else -> ProfileTab(
                    email = state.currentEmail,
                    isAdmin = state.isAdmin,
                    profile = state.currentProfile,
                    notifications = state.notifications,
                    onSendVerificationEmail = onSendVerificationEmail,
                    onSaveSocialSettings = onSaveSocialSettings,
                )
            }
        }
    }
}

/**
 * Shows the logo and the app name side by side, 8 dp apart.
 */
@Composable
private fun HomeTopBarTitle() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        WolfLogo()
        Text("MelsaVo", fontWeight = FontWeight.Black)
    }
}

@Composable
private fun HomeSignOutAction(onSignOut: () -> Unit) {
    TextButton(onClick = onSignOut) { Text("Salir") }
}

/**
 * The RowScope receiver is required because NavigationBarItem is a RowScope extension, so this can
 * only be called inside NavigationBar's content.
 */
@Composable
private fun RowScope.HomeNavigationTabs(tabs: List<TabItem>, selectedTab: Int, onSelectTab: (Int) -> Unit) {
    // Each item reports its position in tabs, the same index space selectedTab uses.
    tabs.forEachIndexed { index, tab ->
        NavigationBarItem(
            selected = index == selectedTab,
            onClick = { onSelectTab(index) },
            icon = { Icon(tab.icon, contentDescription = null) },
            label = { Text(tab.label) },
        )
    }
}

/**
 * The filters below use plain remember, so they reset to their defaults whenever this tab leaves
 * the composition and comes back, for example after switching tabs or opening a profile.
 */
@Composable
private fun DiscoverTab(
    profiles: List<WolfProfile>,
    serviceWarnings: List<String>,
    error: String?,
    notice: String?,
    onOpenProfile: (WolfProfile) -> Unit,
) {
    var orientationFilter by remember { mutableStateOf("Todas") }
    var romanceFilter by remember { mutableStateOf("Todos") }
    // Defaults are 50 km and ages 18 to 35. Because a private distance counts as 999,
    // private-distance profiles stay hidden until the slider reaches its top.
    var distanceMax by remember { mutableFloatStateOf(50f) }
    var ageRange by remember { mutableStateOf(18f..35f) }
    // The filter runs again on every recomposition, with no caching. Example with the defaults: a
    // 30-year-old at 12.5 km passes; a profile with null distance becomes 999.0, which exceeds 50,
    // so it is dropped. The age bounds are truncated to Int, so a range of 18.0..35.7 still admits
    // age 35 and rejects age 36.
    val filteredProfiles = profiles.filter { profile ->
        // Profiles with a private distance count as far away.
        val distance = profile.distanceKm ?: 999.0
        (orientationFilter == "Todas" || profile.orientation == orientationFilter) &&
            (romanceFilter == "Todos" || profile.romanceStatus == romanceFilter) &&
            distance <= distanceMax &&
            profile.age >= ageRange.start.toInt() &&
            profile.age <= ageRange.endInclusive.toInt()
    }
    // List order: header, then any warning, error or notice banners, then the filters, then one
    // card per matching profile, then the empty message if nothing matches.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { DiscoverHeader() }
        // Each banner gets its own list item, and only when there is something to show.
        if (serviceWarnings.isNotEmpty()) {
            item { ServiceWarnings(serviceWarnings) }
        }
        if (error != null) {
            item { ErrorBanner(error) }
        }
        if (notice != null) {
            item { NoticeBanner(notice) }
        }
        item {
            DiscoverFilters(
                orientationFilter = orientationFilter,
                onOrientationFilter = { orientationFilter = it },
                romanceFilter = romanceFilter,
                onRomanceFilter = { romanceFilter = it },
                distanceMax = distanceMax,
                onDistanceMax = { distanceMax = it },
                ageRange = ageRange,
                onAgeRange = { ageRange = it },
            )
        }
        // Tapping a card goes to onOpenProfile, which in HomeScreen sets selectedProfile and so
        // swaps this tab for ProfileDetail.
        items(filteredProfiles) { profile ->
            DiscoverProfileCard(
                profile = profile,
                onOpenProfile = onOpenProfile,
            )
        }
        // This sits after the filters so they stay on screen and can be widened. It also appears
        // when profiles is empty before any filtering.
        if (filteredProfiles.isEmpty()) {
            item { NoDiscoverResults() }
        }
    }
}

/**
 * Renders one Discover result. The whole card is the tap target.
 */
@Composable
private fun DiscoverProfileCard(
    profile: WolfProfile,
    onOpenProfile: (WolfProfile) -> Unit,
) {
    SurfaceBlock(
        modifier = Modifier.clickable { onOpenProfile(profile) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfilePhoto(profile = profile)
            // weight(1f) gives the name column all leftover width, which keeps the distance text
            // pinned to the end of the row.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(profile.displayName, style = MaterialTheme.typography.titleLarge)
                Text(profile.species, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The distance is shown with one decimal, so 3.456 becomes "3.5 km". String.format
            // uses the default locale, so the decimal separator may be a comma.
            Text(
                profile.distanceKm?.let { "%.1f km".format(it) } ?: "Distancia privada",
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
private fun DiscoverHeader() {
    SectionHeader("Descubrir", "Perfiles furry cerca de ti.")
}

/**
 * Joins all warnings, one per line, into a single status block.
 */
@Composable
private fun ServiceWarnings(warnings: List<String>) {
    StatusBlock("Avisos del servicio", warnings.joinToString("\n"))
}

/**
 * Shows state.error in the theme's error color. NoticeBanner below uses the same block with the
 * secondary color.
 */
@Composable
private fun ErrorBanner(text: String) {
    SurfaceBlock { Text(text, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun NoticeBanner(text: String) {
    SurfaceBlock { Text(text, color = MaterialTheme.colorScheme.secondary) }
}

@Composable
private fun NoDiscoverResults() {
    StatusBlock("Sin resultados", "Prueba a ampliar la distancia, la edad u otros filtros.")
}

/**
 * Stateless: the current values come in as parameters, and every change goes back to DiscoverTab,
 * which owns the state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DiscoverFilters(
    orientationFilter: String,
    onOrientationFilter: (String) -> Unit,
    romanceFilter: String,
    onRomanceFilter: (String) -> Unit,
    distanceMax: Float,
    onDistanceMax: (Float) -> Unit,
    ageRange: ClosedFloatingPointRange<Float>,
    onAgeRange: (ClosedFloatingPointRange<Float>) -> Unit,
) {
    SurfaceBlock {
        // The no-filter sentinel is placed first, so it shows as the leading chip. It must equal
        // the string DiscoverTab checks.
        ChoiceChips("Orientación", listOf("Todas") + orientationOptions, orientationFilter, onOrientationFilter)
        ChoiceChips("Estado romántico", listOf("Todos") + romanceOptions, romanceFilter, onRomanceFilter)
        // The label truncates the value, but the slider has no steps. At 49.8 the label reads "49
        // km" while the filter compares against 49.8.
        Text("Distancia máxima: ${distanceMax.toInt()} km")
        // The top of the range is 999, the distance DiscoverTab gives profiles without one.
        Slider(value = distanceMax, onValueChange = onDistanceMax, valueRange = 1f..999f)
        Text("Edad: ${ageRange.start.toInt()}–${ageRange.endInclusive.toInt()}")
        // Ages run from 18 to 99, and DiscoverTab starts the range at 18 to 35. The label
        // truncates both ends the same way the filter does.
        RangeSlider(value = ageRange, onValueChange = onAgeRange, valueRange = 18f..99f)
    }
}

/**
 * Lists the user's chats from state.chats. Tapping one hands its id to onOpenExistingDm.
 */
@Composable
private fun DmsTab(
    chats: List<ChatPreview>,
    onOpenExistingDm: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            DmsHeader()
        }
        // Chats are shown in the order given. Each row reports its own chat.id when tapped.
        items(chats) { chat ->
            ChatPreviewRow(chat = chat, onClick = onOpenExistingDm)
        }
        // Shown only when there are no chats at all; the header above stays visible either way.
        if (chats.isEmpty()) {
            item { NoChats() }
        }
    }
}

@Composable
private fun DmsHeader() {
    SectionHeader("DMs", "Tus conversaciones privadas.")
}

/**
 * The whole block is clickable and passes chat.id, not the title, to onClick.
 */
@Composable
private fun ChatPreviewRow(chat: ChatPreview, onClick: (String) -> Unit) {
    SurfaceBlock(modifier = Modifier.clickable { onClick(chat.id) }) {
        Text(chat.title, style = MaterialTheme.typography.titleMedium)
        Text(chat.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun NoChats() {
    StatusBlock("Sin DMs todavía", "Abre un perfil en Descubrir y pulsa Chat.")
}

@Composable
private fun ProfileTab(
    email: String?,
    isAdmin: Boolean,
    profile: WolfProfile?,
    notifications: List<SocialNotification>,
    onSendVerificationEmail: () -> Unit,
    onSaveSocialSettings: (String, String, String, String, String, String) -> Unit,
) {
    var discord by remember(profile?.discord) { mutableStateOf(profile?.discord.orEmpty()) }
    var twitter by remember(profile?.twitter) { mutableStateOf(profile?.twitter.orEmpty()) }
    var instagram by remember(profile?.instagram) { mutableStateOf(profile?.instagram.orEmpty()) }
    var telegram by remember(profile?.telegram) { mutableStateOf(profile?.telegram.orEmpty()) }
    var dmPrivacy by remember(profile?.dmPrivacy) { mutableStateOf(profile?.dmPrivacy ?: "Todos") }
    var linksPrivacy by remember(profile?.linksPrivacy) { mutableStateOf(profile?.linksPrivacy ?: "Todos") }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SurfaceBlock {
                // A null email is passed on as an empty string.
                ProfileTabContent(
                    onSendVerificationEmail = onSendVerificationEmail,
                    isAdmin = isAdmin,
                    currentEmail = email.orEmpty(),
                )
            }
        }
        item {
            // onSave sends the six drafts in a fixed order: discord, twitter, instagram, telegram,
            // dmPrivacy, linksPrivacy. All six are Strings, so the compiler will not catch a
            // swapped order; it must match the receiver's parameters.
            SocialSettingsEditor(
                discord = discord,
                onDiscord = { discord = it },
                twitter = twitter,
                onTwitter = { twitter = it },
                instagram = instagram,
                onInstagram = { instagram = it },
                telegram = telegram,
                onTelegram = { telegram = it },
                dmPrivacy = dmPrivacy,
                onDmPrivacy = { dmPrivacy = it },
                linksPrivacy = linksPrivacy,
                onLinksPrivacy = { linksPrivacy = it },
                onSave = { onSaveSocialSettings(discord, twitter, instagram, telegram, dmPrivacy, linksPrivacy) },
            )
        }
        item { NotificationsSection(notifications = notifications) }
        item { ProfileFooter() }
    }
}

/**
 * Stateless form: all field values and change handlers come from ProfileTab, and onSave reads
 * ProfileTab's drafts, not anything kept here.
 */
@Composable
private fun SocialSettingsEditor(
    discord: String,
    onDiscord: (String) -> Unit,
    twitter: String,
    onTwitter: (String) -> Unit,
    instagram: String,
    onInstagram: (String) -> Unit,
    telegram: String,
    onTelegram: (String) -> Unit,
    dmPrivacy: String,
    onDmPrivacy: (String) -> Unit,
    linksPrivacy: String,
    onLinksPrivacy: (String) -> Unit,
    onSave: () -> Unit,
) {
    SurfaceBlock {
        Text("Redes y privacidad", style = MaterialTheme.typography.titleMedium)
        // The fields are built from (label, value, handler) triples. The order matches
        // SocialLinks, so the edit form and the public view list the networks the same way.
        listOf(
            Triple("Discord", discord, onDiscord),
            Triple("Twitter/X", twitter, onTwitter),
            Triple("Instagram", instagram, onInstagram),
            Triple("Telegram", telegram, onTelegram),
        ).forEach { (label, value, onValue) ->
            OutlinedTextField(
                value = value,
                onValueChange = onValue,
                label = { Text(label) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Both privacy choices use privacyOptions. A stored value outside that list would leave no
        // chip selected.
        ChoiceChips("Quién puede enviarte DMs", privacyOptions, dmPrivacy, onDmPrivacy)
        ChoiceChips("Quién ve tus redes", privacyOptions, linksPrivacy, onLinksPrivacy)
        Button(onClick = onSave, shape = RoundedCornerShape(8.dp)) { Text("Guardar redes y privacidad") }
    }
}

/**
 * Renders every notification in list order inside one block, without lazy loading, so a long list
 * makes this one item tall.
 */
@Composable
private fun NotificationsSection(notifications: List<SocialNotification>) {
    SurfaceBlock {
        Text("Notificaciones", style = MaterialTheme.typography.titleMedium)
        if (notifications.isEmpty()) {
            Text("Sin notificaciones.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            notifications.forEach { notification ->
                // Unread notifications stand out in bold primary; read ones use plain text.
                if (notification.read) {
                    Text(notification.title)
                } else {
                    Text(notification.title, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                }
                // The body is shown for every notification, whether read or not; only the title
                // style depends on the read flag.
                Text(notification.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun ProfileFooter() {
    Text("MelsaVo · comunidad furry +18", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Reports come first, then one moderation row for each entry in state.profiles, the same list
 * Discover shows.
 */
@Composable
private fun AdminTab(
    profiles: List<WolfProfile>,
    reports: List<SafetyReport>,
    onBanProfile: (String) -> Unit,
    onKickProfile: (String) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onResolveReport: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { AdminHeader() }
        item {
            SafetyReportsSection(
                reports = reports,
                onResolveReport = onResolveReport,
            )
        }
        items(profiles) { profile ->
            AdminProfileRow(
                profile = profile,
                onKickProfile = onKickProfile,
                onBanProfile = onBanProfile,
                onDeleteProfile = onDeleteProfile,
            )
        }
    }
}

@Composable
private fun AdminHeader() {
    SectionHeader("Admin", "Reportes y moderación de perfiles.")
}

@Composable
private fun SafetyReportsSection(reports: List<SafetyReport>, onResolveReport: (String) -> Unit) {
    SurfaceBlock {
        Text("Reportes", style = MaterialTheme.typography.titleMedium)
        if (reports.isEmpty()) {
            Text("Sin reportes.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            reports.forEach { report ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(report.reason, style = MaterialTheme.typography.titleSmall)
                // A report names either a profile or a DM; the profile wins when both are set.
                Text(if (report.targetId.isNotBlank()) "Perfil: ${report.targetId}" else "DM: ${report.chatId}")
                // The detail line is skipped when the detail is empty or only whitespace.
                if (report.detail.isNotBlank()) Text(report.detail)
                Text("Estado: ${report.status}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // This is an exact, case-sensitive match on "open". Any other status, such as a
                // resolved one, is shown as text with no button.
                if (report.status == "open") {
                    OutlinedButton(onClick = { onResolveReport(report.id) }, shape = RoundedCornerShape(8.dp)) { Text("Resolver") }
                }
            }
        }
    }
}

/**
 * Shows one profile with three moderation actions. Each button sends profile.id straight to its
 * callback on tap, with no confirmation step here.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AdminProfileRow(
    profile: WolfProfile,
    onKickProfile: (String) -> Unit,
    onBanProfile: (String) -> Unit,
    onDeleteProfile: (String) -> Unit,
) {
    SurfaceBlock {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfilePhoto(profile, 40.dp)
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(profile.displayName, style = MaterialTheme.typography.titleMedium)
                Text("@${profile.handle}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The buttons wrap in a FlowRow, so on narrow screens they drop to a new line instead
            // of being squeezed.
            listOf("Expulsar" to onKickProfile, "Banear" to onBanProfile, "Eliminar" to onDeleteProfile).forEach { (label, action) ->
                OutlinedButton(onClick = { action(profile.id) }, shape = RoundedCornerShape(8.dp)) { Text(label) }
            }
        }
    }
}

/**
 * Works out the relationship flags once and passes them down, so the detail view and its actions
 * share the same answers.
 */
@Composable
private fun ProfileDetail(
    profile: WolfProfile,
    currentUserId: String?,
    mootIds: Set<String>,
    blockedIds: Set<String>,
    onBack: () -> Unit,
    onOpenDm: (String) -> Unit,
    onLike: (String) -> Unit,
    onReport: (String, String) -> Unit,
    onBlock: (String) -> Unit,
) {
    // This is false when currentUserId is null, since a profile id is compared against it.
    val isSelf = profile.id == currentUserId
    val isMoot = profile.id in mootIds
    val isBlocked = profile.id in blockedIds
    val canSeeLinks = isSelf || profile.linksPrivacy == "Todos" || profile.linksPrivacy == "Solo moots" && isMoot
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ProfileDetailHeader(onBack = onBack)
        }
        item {
            ProfileDetailItem(
                profile = profile,
                canSeeLinks = canSeeLinks,
                onLikeProfile = onLike,
                onOpenDm = onOpenDm,
                isMoot = isMoot,
                onReportProfile = onReport,
                onBlockProfile = onBlock,
                isBlocked = isBlocked,
            )
        }
    }
}

@Composable
private fun ProfileDetailHeader(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("Volver") }
}

/**
 * Blank entries are dropped before rendering. If only Discord is set, one line "Discord: value"
 * appears under the "Redes" title; if none are set, only the empty message shows.
 */
@Composable
internal fun SocialLinks(profile: WolfProfile) {
    val links = listOf(
        "Discord" to profile.discord,
        "Twitter/X" to profile.twitter,
        "Instagram" to profile.instagram,
        "Telegram" to profile.telegram,
    ).filter { it.second.isNotBlank() }
    if (links.isEmpty()) {
        Text("Sin redes añadidas.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        Text("Redes", style = MaterialTheme.typography.titleMedium)
        links.forEach { (label, value) ->
            Text("$label: $value", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The draft lives only while the chat view is on screen. Closing the chat discards any unsent
 * text.
 */
@Composable
private fun ChatDetail(
    chatId: String,
    messages: List<DirectMessage>,
    currentUserId: String?,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
    onReport: (String) -> Unit,
) {
    var draft by remember { mutableStateOf("") }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ChatHeader(onBack = onBack) }
        item { ChatTitle(chatId = chatId) }
        // The report button sits above the messages, so it stays reachable at the top of the list.
        item { ReportChatButton(onReport = onReport) }
        items(messages) { message ->
            ChatMessageRow(message = message, currentUserId = currentUserId)
        }
        // The empty hint goes between the title area and the composer, so the input field is
        // always the last item.
        if (messages.isEmpty()) {
            item { EmptyChat() }
        }
        item {
            ChatComposer(
                draft = draft,
                onDraft = { draft = it },
                onSend = {
                    if (draft.isNotBlank()) {
                        onSend(draft)
                        draft = ""
                    }
                },
            )
        }
    }
}

@Composable
private fun ChatHeader(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("Volver") }
}

@Composable
private fun ChatTitle(chatId: String) {
    Column {
        Text("DM", style = MaterialTheme.typography.titleLarge)
        Text(chatId, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The reason text is fixed, and only that text is passed. The chat being reported is not part of
 * this call.
 */
@Composable
private fun ReportChatButton(onReport: (String) -> Unit) {
    OutlinedButton(onClick = { onReport("DM abusivo o inseguro") }, shape = RoundedCornerShape(8.dp)) { Text("Reportar DM") }
}

@Composable
private fun ChatMessageRow(message: DirectMessage, currentUserId: String?) {
    // The sender is decided by comparing message.senderId with the signed-in user's id.
    val isOwn = message.senderId == currentUserId
    // Own messages sit at the end on primaryContainer; the other person's at the start on surface.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (isOwn) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (isOwn) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
                .padding(10.dp),
        ) {
            // The small label above each bubble names the side: "Tú" for own messages, "Elle" for
            // the other person.
            Text(if (isOwn) "Tú" else "Elle", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            Text(message.text)
        }
    }
}

@Composable
private fun EmptyChat() {
    StatusBlock("Sin mensajes", "Escribe el primero.")
}

/**
 * The text field takes all width except what the send button needs. Sending is done only through
 * the button.
 */
@Composable
private fun ChatComposer(draft: String, onDraft: (String) -> Unit, onSend: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = draft, onValueChange = onDraft, label = { Text("Mensaje") }, modifier = Modifier.weight(1f))
        Button(onClick = onSend, shape = RoundedCornerShape(8.dp)) { Text("Enviar") }
    }
}

/**
 * Shows the image at avatarUrl when it is not blank, clipped to a circle. Otherwise it falls back
 * to the first character of the display name, or "W" when that is blank: "Luna" gives "L", and an
 * empty name gives "W". The size defaults to 56 dp; admin rows pass 40 dp.
 */
@Composable
private fun ProfilePhoto(profile: WolfProfile, size: androidx.compose.ui.unit.Dp = 56.dp) {
    if (profile.avatarUrl.isNotBlank()) {
        AsyncImage(
            model = profile.avatarUrl,
            contentDescription = profile.displayName,
            modifier = Modifier
                .size(size)
                .clip(CircleShape),
        )
    } else {
        Avatar(profile.displayName.take(1).ifBlank { "W" }, size = size)
    }
}

// A title over a wrapping row of chips, one selected at a time.
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun ChoiceChips(title: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option) })
        }
    }
}

/**
 * Title and body in one surface block; used for warnings and empty states.
 */
@Composable
private fun StatusBlock(title: String, body: String) {
    SurfaceBlock {
        Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(6.dp))
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The caller's modifier is applied before the width, clip, background and padding, so a clickable
 * passed in covers the whole block, padding included. The content goes into a Column, so children
 * stack vertically.
 */
@Composable
internal fun SurfaceBlock(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
    ) {
        content()
    }
}

/**
 * A circle in the primary color with the label centered. The label is uppercased, so "l" is shown
 * as "L".
 */
@Composable
internal fun Avatar(
    label: String,
    size: androidx.compose.ui.unit.Dp = 48.dp,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        Text(label.uppercase(), color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Black)
    }
}

/**
 * A title over a muted subtitle, spanning the full width. Each tab uses it as its first list item.
 */
@Composable
private fun SectionHeader(
    title: String,
    subtitle: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
