/*
 * Shows a modal bottom sheet of AI actions for a message draft, driven entirely by NLPViewModel's
 * uiState. On entry and whenever the draft or context changes, the text is pushed into the view
 * model. The user picks an action chip, and that choice decides which option rows appear: style
 * tabs and chips, translation targets, a question field, or generator modes. A single button then
 * calls the view model. Every result shown is read back from uiState, and picking a result calls
 * onApply and then onDismiss, so the caller receives the text before it closes the sheet.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel

/**
 * AIShortcutsScreen - bottom sheet with AI actions for a message draft.
 *
 * - Action chips (tone, improve, translate, ask, generate, ...)
 * - Tabbed category selector for style options
 * - Chip colors depending on category / generator mode
 */
@Composable
fun AIShortcutsScreen(
    originalText: String,
    onDismiss: () -> Unit,
    onApply: (String) -> Unit,
    conversationContext: String = "",
    contactName: String = "",
    viewModel: NLPViewModel = hiltViewModel()
) {
    // Every emission of uiState recomposes the sheet, and each branch below reads this one
    // snapshot, so visibility, selection and enabled state always match the same state.
    val uiState by viewModel.uiState.collectAsState()
    
    // Pass the original text and conversation context to the view model
    LaunchedEffect(originalText, conversationContext) {
        // LaunchedEffect runs after the first composition and again only when originalText or
        // conversationContext changes. The sheet's first frame therefore shows whatever the view
        // model already held, and both setters run in this order on every change of either key.
        viewModel.setOriginalText(originalText)
        viewModel.setConversationContext(conversationContext)
    }
    
    // skipPartiallyExpanded = true opens the sheet straight to full height. Swipe-down and scrim
    // taps go to the caller's onDismiss, which has to remove the sheet from composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // Both paddings are applied before verticalScroll, so they stay fixed outside the
        // scrolling area while long content, such as many suggestions, scrolls inside the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Header with suggestion indicator
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all remaining row width, which pushes the optional
                // tone badge to the right edge.
                Text(
                    text = stringResource(R.string.ai_shortcuts_title),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                
                // Suggested tone indicator
                uiState.suggestedTone?.let { tone ->
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF5616EC).copy(alpha = 0.15f)
                    ) {
                        // The badge exists only while uiState.suggestedTone is non-null. When it
                        // is null, the header row holds just the title.
                        SuggestedToneLabel(tone)
                    }
                }
            }
            
            // This spacer is always present, while the preview's own spacer sits inside the if, so
            // a blank draft leaves only one 12.dp gap.
            Spacer(modifier = Modifier.height(12.dp))
            
            // Original text preview
            if (originalText.isNotBlank()) {
                // A whitespace-only draft counts as blank, so no preview is shown for it.
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    OriginalTextContent(originalText)
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            
            // Action selector - horizontal scroll chips
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One chip per AIAction entry, in declaration order. Selection compares against
                // uiState.selectedAction, and tapping only calls selectAction; the option rows
                // below reappear from the new state.
                NLPViewModel.AIAction.entries.forEach { action ->
                    FilterChip(
                        selected = uiState.selectedAction == action,
                        onClick = { viewModel.selectAction(action) },
                        label = { ActionChipLabel(action) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color(0xFF5616EC),
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Style options - for TONE and IMPROVE actions
            if (uiState.selectedAction == NLPViewModel.AIAction.TONE || 
                uiState.selectedAction == NLPViewModel.AIAction.IMPROVE) {
                
                // The tab index is the position of selectedCategory within StyleCategory.entries,
                // so the tab order follows the enum's declaration order.
                val selectedCategoryIndex = NLPManager.StyleCategory.entries.indexOf(uiState.selectedCategory)
                TabRow(
                    selectedTabIndex = selectedCategoryIndex,
                    modifier = Modifier.fillMaxWidth(),
                    containerColor = Color.Transparent,
                    contentColor = Color(0xFF5616EC)
                ) {
                    // The same entries list and index go to CategoryTabs, so its tabs line up with
                    // the index given to TabRow.
                    CategoryTabs(
                        categories = NLPManager.StyleCategory.entries,
                        selectedCategoryIndex = selectedCategoryIndex,
                        viewModel = viewModel
                    )
                }
            
            Spacer(modifier = Modifier.height(8.dp))
                
                // Style chips for selected category
                val stylesInCategory = NLPManager.ImprovementStyle.entries
                    .filter { it.category == uiState.selectedCategory }
                
                // stylesInCategory holds only the ImprovementStyle entries whose category equals
                // the selected category. If selectedStyle belongs to another category, no chip in
                // this row is highlighted.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    stylesInCategory.forEach { style ->
                        FilterChip(
                            selected = uiState.selectedStyle == style,
                            onClick = { viewModel.selectStyle(style) },
                            label = { StyleChipLabel(style) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = when (style.category) {
                                    // This when is an expression over an enum with no else, so
                                    // adding a StyleCategory value will not compile until it gets
                                    // a colour here.
                                    NLPManager.StyleCategory.GENERAL -> Color(0xFF5616EC)
                                    NLPManager.StyleCategory.SOCIAL -> Color(0xFF2196F3)
                                    NLPManager.StyleCategory.DATING -> Color(0xFFE91E63)
                                },
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            
            // Translation targets
            if (uiState.selectedAction == NLPViewModel.AIAction.TRANSLATE) {
                // The translation row appears only for TRANSLATE. Its chips use the default
                // FilterChip colours rather than the purple used elsewhere.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Selection compares target codes, not object identity, so a target with an
                    // equal code shows as selected even if it is a different instance.
                    NLPViewModel.TRANSLATION_TARGETS.forEach { target ->
                        FilterChip(
                            selected = uiState.selectedTranslationTarget?.code == target.code,
                            onClick = { viewModel.selectTranslationTarget(target) },
                            label = { TranslationTargetLabel(target) }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            
            // ASK: question input
            if (uiState.selectedAction == NLPViewModel.AIAction.ASK) {
                // The field is fully controlled: each keystroke goes through setAskQuestion and
                // comes back as uiState.askQuestion. If the view model drops the update, the typed
                // text does not appear.
                OutlinedTextField(
                    value = uiState.askQuestion,
                    onValueChange = { viewModel.setAskQuestion(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { AskQuestionLabel() },
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(8.dp))
            }
            
            // Generator mode selector + Generate button
            if (uiState.selectedAction == NLPViewModel.AIAction.GENERATE) {
                // GENERATE takes the if side of this if/else. Exactly one of the Generate button
                // or the general process button is ever shown.
                Text(
                    text = stringResource(R.string.ai_shortcuts_conversation_mode),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // FLIRTY selects pink and FRIENDLY blue; every other mode, including any added
                    // later, falls back to purple through else.
                    NLPManager.ConversationGeneratorMode.entries.forEach { mode ->
                        FilterChip(
                            selected = uiState.selectedGeneratorMode == mode,
                            onClick = { viewModel.selectGeneratorMode(mode) },
                            label = { ModeChipLabel(mode) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = when (mode) {
                                    NLPManager.ConversationGeneratorMode.FLIRTY -> Color(0xFFE91E63)
                                    NLPManager.ConversationGeneratorMode.FRIENDLY -> Color(0xFF2196F3)
                                    else -> Color(0xFF5616EC)
                                },
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))

                // Generate is disabled only while isLoading, which blocks repeat taps during a
                // request. Unlike the process button, it does not require a draft, so it works on
                // an empty one. contactName is passed through as given, defaulting to "".
                Button(
                    onClick = { viewModel.generateConversationSuggestions(contactName) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.isLoading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF5616EC)
                    )
                ) {
                    GenerateButtonContent(uiState)
                }

                // GENERATE suggestions results
                if (uiState.conversationSuggestions.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // The header background marks the result source: tertiaryContainer when
                    // isRuleBased is true, translucent purple otherwise. The corrected-text badge
                    // below uses the same rule.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (uiState.isRuleBased) MaterialTheme.colorScheme.tertiaryContainer
                            else Color(0xFF5616EC).copy(alpha = 0.15f)
                    ) {
                        SuggestionsHeader(uiState)
                    }

                    Spacer(modifier = Modifier.height(6.dp))
                    // Each suggestion is a tappable card. onApply gets the suggestion string
                    // first, then onDismiss closes the sheet. Swapping the two would hand the text
                    // over after the caller has already begun dismissing.
                    uiState.conversationSuggestions.forEach { suggestion ->
                        Card(
                            onClick = {
                                onApply(suggestion)
                                onDismiss()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = Color(0xFF5616EC).copy(alpha = 0.08f)
                            )
                        ) {
                            SuggestionText(suggestion)
                        }
                    }
                }
            } else {
                // Enabled requires not loading, plus either a non-blank draft or the ASK action.
                // Worked cases: draft "" with ASK gives enabled; draft "" with TONE gives
                // disabled; draft "hi" with any action gives enabled; any state with isLoading
                // true gives disabled.
                Button(
                    onClick = { viewModel.processCurrentAction() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.isLoading && (originalText.isNotBlank() || uiState.selectedAction == NLPViewModel.AIAction.ASK),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF5616EC)
                    )
                ) {
                    ProcessButtonContent(uiState)
                }

                // The results block appears for any non-GENERATE action as soon as correctedText
                // is non-blank, so a result from an earlier action stays visible after switching
                // actions until the view model clears it.
                if (uiState.correctedText.isNotBlank()) {
                    Spacer(modifier = Modifier.height(12.dp))

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The language badge is added only when detectedLanguage is non-blank;
                        // otherwise the row holds just the source badge.
                        if (uiState.detectedLanguage.isNotBlank()) {
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = MaterialTheme.colorScheme.primaryContainer
                            ) {
                                DetectedLanguageLabel(uiState)
                            }
                        }
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = if (uiState.isRuleBased) MaterialTheme.colorScheme.tertiaryContainer
                                else Color(0xFF5616EC).copy(alpha = 0.15f)
                        ) {
                            CorrectedTextLabel(uiState)
                        }
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // This card only displays the result. It has no onClick, unlike the suggestion
                    // cards, so applying goes through the Apply button below.
                    Card(
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFF5616EC).copy(alpha = 0.08f)
                        )
                    ) {
                        CorrectedTextCardContent(uiState)
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Cancel only calls onDismiss and never calls onApply, so the caller's
                        // draft is left unchanged.
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f)
                        ) {
                            OutlinedButtonContent()
                        }
                        // The text passed to onApply comes from viewModel.getResult() at tap time,
                        // not from the correctedText shown above. onApply runs before onDismiss,
                        // matching the suggestion cards.
                        Button(
                            onClick = {
                                onApply(viewModel.getResult())
                                onDismiss()
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF5616EC)
                            )
                        ) {
                            ApplyButtonContent()
                        }
                    }
                }
            }
        }
    }
}
