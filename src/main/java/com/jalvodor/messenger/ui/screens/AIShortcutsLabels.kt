package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel

// Labels and contents of the AI shortcuts sheet (AIShortcutsScreen).

@Composable
fun ActionChipLabel(action: NLPViewModel.AIAction) {
    Text(action.displayName)
}

@Composable
fun StyleChipLabel(style: NLPManager.ImprovementStyle) {
    Text(style.displayName)
}

@Composable
fun ModeChipLabel(mode: NLPManager.ConversationGeneratorMode) {
    Text(mode.displayName)
}

@Composable
fun TranslationTargetLabel(target: NLPViewModel.TranslationTarget) {
    Text(target.name)
}

@Composable
fun AskQuestionLabel() {
    Text(stringResource(R.string.ai_shortcuts_ask_label))
}

@Composable
fun SuggestedToneLabel(tone: NLPManager.ImprovementStyle) {
    Text(
        text = stringResource(R.string.ai_shortcuts_suggested_tone, tone.displayName),
        fontSize = 12.sp,
        color = Color(0xFF5616EC),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

@Composable
fun OriginalTextContent(originalText: String) {
    Text(
        text = originalText,
        fontSize = 14.sp,
        maxLines = 3,
        modifier = Modifier.padding(12.dp)
    )
}

/** One tab per style category; selecting a tab selects the category in the view model. */
@Composable
fun CategoryTabs(
    categories: List<NLPManager.StyleCategory>,
    selectedCategoryIndex: Int,
    viewModel: NLPViewModel
) {
    categories.forEachIndexed { index, category ->
        Tab(
            selected = index == selectedCategoryIndex,
            onClick = { viewModel.selectCategory(category) },
            text = { Text(category.displayName) }
        )
    }
}

/** Spinner while a request runs, otherwise the selected action's name. */
@Composable
fun ProcessButtonContent(uiState: NLPViewModel.NLPUiState) {
    ButtonProgressLabel(uiState.isLoading, uiState.selectedAction.displayName)
}

@Composable
fun GenerateButtonContent(uiState: NLPViewModel.NLPUiState) {
    ButtonProgressLabel(uiState.isLoading, stringResource(R.string.ai_shortcuts_generate))
}

@Composable
private fun ButtonProgressLabel(isLoading: Boolean, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(label)
    }
}

@Composable
fun SuggestionsHeader(uiState: NLPViewModel.NLPUiState) {
    Text(
        text = stringResource(
            if (uiState.isRuleBased) R.string.ai_shortcuts_suggestions_rules else R.string.ai_shortcuts_suggestions_ai
        ),
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

@Composable
fun SuggestionText(suggestion: String) {
    Text(text = suggestion, fontSize = 14.sp, modifier = Modifier.padding(12.dp))
}

@Composable
fun DetectedLanguageLabel(uiState: NLPViewModel.NLPUiState) {
    Text(
        text = uiState.detectedLanguage.uppercase(),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

@Composable
fun CorrectedTextLabel(uiState: NLPViewModel.NLPUiState) {
    Text(
        text = stringResource(
            if (uiState.isRuleBased) R.string.ai_shortcuts_result_rules else R.string.ai_shortcuts_result_ai
        ),
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

@Composable
fun CorrectedTextCardContent(uiState: NLPViewModel.NLPUiState) {
    Text(text = uiState.correctedText, fontSize = 15.sp, modifier = Modifier.padding(12.dp))
}

@Composable
fun OutlinedButtonContent() {
    Text(stringResource(R.string.ai_shortcuts_cancel))
}

@Composable
fun ApplyButtonContent() {
    Text(stringResource(R.string.ai_shortcuts_apply))
}
