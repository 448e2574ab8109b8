package com.tortevik.wheellog.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Общие элементы экранов настроек. Каждый написан один раз и принимает все формы вызова,
// что есть в settings/: у одного смысла несколько имён параметров, и каждое следующее имя
// по умолчанию берёт значение предыдущего, а тело читает только последнее имя цепочки.
// Ни один элемент не требует ColumnScope: их зовут и вне group {}.

private val rowPadding = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)

/** Заголовок и строка пояснения (пустое пояснение не показывается). */
@Composable
private fun titleAndSummary(title: String, summary: String, modifier: Modifier, error: Boolean = false) {
    // An empty title or summary adds no Text, so no blank line is left.
    Column(modifier) {
        if (title.isNotEmpty()) Text(title, style = MaterialTheme.typography.bodyLarge)
        if (summary.isNotEmpty()) Text(
            summary,
            style = MaterialTheme.typography.bodySmall,
            color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Группа настроек: заголовок и содержимое столбцом. */
@Composable
fun group(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        )
        content()
    }
}

/**
 * Переключатель. Если передан держатель состояния (state/checkedState/valueState/choice),
 * показывается его значение, а при переключении сначала пишется он, потом зовётся колбэк
 * (колбэк может тут же вернуть держатель назад). Без держателя переключатель помнит своё
 * состояние сам, начиная с переданного значения.
 * Разделитель — одна линия между строками: showDiv/showDivider/allowDividerAbove = false убирают её.
 */
@Composable
fun switchPref(
    title: String = "",
    key: String = title,
    description: String = "",
    summary: String = description,
    default: Boolean = false,
    defaultValue: Boolean = default,
    checked: Boolean = defaultValue,
    value: Boolean = checked,
    state: MutableState<Boolean>? = null,
    checkedState: MutableState<Boolean>? = state,
    valueState: MutableState<Boolean>? = checkedState,
    choice: MutableState<Boolean>? = valueState,
    showDiv: Boolean = true,
    showDivider: Boolean = showDiv,
    allowDividerAbove: Boolean = showDivider,
    onValueChanged: (Boolean) -> Unit = {},
    onCheckedChange: (Boolean) -> Unit = onValueChanged,
    onValueChange: (Boolean) -> Unit = onCheckedChange,
    onChange: (Boolean) -> Unit = onValueChange,
    onToggle: (Boolean) -> Unit = onChange,
) {
    // Keyed on value: a new value from the caller resets the local state; otherwise local toggles
    // survive recomposition.
    val own = remember(value) { mutableStateOf(value) }
    // With a holder, own is ignored and the switch always shows the holder.
    val holder = choice ?: own
    val toggle = { on: Boolean ->
        holder.value = on
        onToggle(on)
    }
    Row(
        Modifier.fillMaxWidth().clickable { toggle(!holder.value) }.then(rowPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        titleAndSummary(key, summary, Modifier.weight(1f))
        Switch(checked = holder.value, onCheckedChange = toggle)
    }
    // The divider is drawn after the row.
    if (allowDividerAbove) HorizontalDivider()
}

/**
 * Строка-действие: заголовок, пояснение (description/desc/summary/actionTitle), нажатие.
 * hasError красит пояснение цветом ошибки; showArrow добавляет «›» справа.
 */
@Composable
fun clickablePref(
    title: String = "",
    key: String = title,
    description: String = "",
    desc: String = description,
    summary: String = desc,
    actionTitle: String = summary,
    showArrow: Boolean = true,
    hasError: Boolean = false,
    showDiv: Boolean = true,
    allowDividerAbove: Boolean = showDiv,
    onClick: () -> Unit = {},
    onTap: () -> Unit = onClick,
) {
    Row(
        Modifier.fillMaxWidth().clickable { onTap() }.then(rowPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // actionTitle is the last name in the chain, so description, desc or summary reach it by
        // default.
        titleAndSummary(key, actionTitle, Modifier.weight(1f), hasError)
        if (showArrow) Text("›", style = MaterialTheme.typography.titleLarge)
    }
    if (allowDividerAbove) HorizontalDivider()
}

/**
 * Строка-действие с подтверждением: нажатие открывает диалог (заголовок dialogTitle, вопрос
 * alert), и onClick зовётся только по кнопке actionTitle/okTitle.
 */
@Composable
fun clickableAndAlert(
    title: String = "",
    desc: String = "",
    dialogTitle: String = title,
    alert: String = "",
    okTitle: String = stringResource(android.R.string.ok),
    actionTitle: String = okTitle,
    onClick: () -> Unit = {},
    onConfirm: () -> Unit = onClick,
) {
    var asking by remember { mutableStateOf(false) }
    // The trailing lambda fills onTap, the last parameter, and only opens the dialog.
    clickablePref(title = title, desc = desc, showArrow = false) { asking = true }
    if (asking) AlertDialog(
        onDismissRequest = { asking = false },
        title = { Text(dialogTitle) },
        text = if (alert.isNotEmpty()) ({ Text(alert) }) else null,
        confirmButton = {
            TextButton(onClick = {
                asking = false
                onConfirm()
            }) { Text(actionTitle) }
        },
        dismissButton = {
            TextButton(onClick = { asking = false }) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

/**
 * Выбор одного значения из entries (ключ хранится, подпись показывается). Выбор в диалоге
 * с радиокнопками; колбэк получает Pair(ключ, подпись). Без пояснения строка показывает
 * подпись текущего значения.
 */
@Composable
fun list(
    title: String = "",
    key: String = title,
    description: String = "",
    summary: String = description,
    entries: Map<String, String> = emptyMap(),
    defaultValue: String = "",
    preference: String = defaultValue,
    value: String = preference,
    onSelected: (Pair<String, String>) -> Unit = {},
    onValuePicked: (Pair<String, String>) -> Unit = onSelected,
    onPick: (Pair<String, String>) -> Unit = onValuePicked,
) {
    // The local choice stays until the caller passes a different value.
    var current by remember(value) { mutableStateOf(value) }
    var picking by remember { mutableStateOf(false) }
    // Without a summary, the label of the current key is shown; a key missing from entries shows
    // nothing.
    clickablePref(title = key, summary = summary.ifEmpty { entries[current].orEmpty() }, showArrow = false) {
        picking = true
    }
    if (picking) AlertDialog(
        onDismissRequest = { picking = false },
        title = { Text(key) },
        text = {
            Column {
                entries.forEach { (k, label) ->
                    val pick = {
                        current = k
                        picking = false
                        onPick(k to label)
                    }
                    Row(Modifier.fillMaxWidth().clickable { pick() }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = k == current, onClick = pick)
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { picking = false }) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

/**
 * Выбор нескольких значений флажками. Порядок выбранных — порядок отметки (новое встаёт в
 * конец); showIndices показывает номер в этом порядке, showReset — кнопку возврата к default.
 * По OK колбэк получает выбранные ключи по порядку. syncEnabled на вид не влияет.
 */
@Composable
fun multiList(
    title: String = "",
    key: String = title,
    description: String = "",
    entries: Map<String, String> = emptyMap(),
    default: List<String> = emptyList(),
    defaultValue: List<String> = default,
    showIndices: Boolean = false,
    showReset: Boolean = false,
    syncEnabled: Boolean = false,
    onValueChanged: (List<String>) -> Unit = {},
) {
    var saved by remember(defaultValue) { mutableStateOf(defaultValue) }
    // null means closed. Otherwise it holds a draft, so cancel leaves saved unchanged.
    var chosen by remember { mutableStateOf<List<String>?>(null) }
    clickablePref(
        title = key,
        summary = description.ifEmpty { saved.mapNotNull { entries[it] }.joinToString(", ") },
        showArrow = false,
    ) { chosen = saved }
    // While the dialog is closed, nothing below is composed.
    val picked = chosen ?: return
    AlertDialog(
        onDismissRequest = { chosen = null },
        title = { Text(key) },
        text = {
            Column {
                entries.forEach { (k, label) ->
                    val at = picked.indexOf(k)
                    // Removing keeps the others in order and adding appends. From [a, b],
                    // unchecking a gives [b]; checking it again gives [b, a], shown as "2. a".
                    val flip = { chosen = if (at >= 0) picked - k else picked + k }
                    Row(Modifier.fillMaxWidth().clickable { flip() }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = at >= 0, onCheckedChange = { flip() })
                        Text(if (showIndices && at >= 0) "${at + 1}. $label" else label)
                    }
                }
                // Reset changes only the draft; OK is still needed to save it.
                if (showReset) TextButton(onClick = { chosen = defaultValue }) { Text("Сбросить") }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                saved = picked
                chosen = null
                onValueChanged(picked)
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = { chosen = null }) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}

/**
 * Ползунок от min до max; справа от заголовка — значение (целая часть) и единица из
 * строкового ресурса valueText/stringResId. Колбэк зовётся на каждое движение.
 */
@Composable
fun sliderPref(
    title: String = "",
    key: String = title,
    description: String = "",
    defaultValue: Float = 0f,
    value: Float = defaultValue,
    valueFrom: Float = 0f,
    min: Float = valueFrom,
    valueTo: Float = 100f,
    max: Float = valueTo,
    @StringRes valueText: Int = 0,
    @StringRes stringResId: Int = valueText,
    onValueChanged: (Float) -> Unit = {},
    onValueChange: (Float) -> Unit = onValueChanged,
) {
    var current by remember(value) { mutableStateOf(value) }
    val unit = if (stringResId != 0) stringResource(stringResId) else ""
    Column(Modifier.fillMaxWidth().then(rowPadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            titleAndSummary(key, description, Modifier.weight(1f))
            // toInt truncates, so 12.9 shows as 12. trim drops the trailing space when there is no
            // unit.
            Text("${current.toInt()} $unit".trim())
        }
        Slider(
            value = current,
            onValueChange = {
                current = it
                onValueChange(it)
            },
            valueRange = min..max,
        )
    }
    // This divider is always drawn; there is no parameter to hide it.
    HorizontalDivider()
}

/**
 * Текстовое поле прямо в строке. onValueChanged зовётся на каждую правку; onConfirm (или
 * лямбда в конце вызова) — по «Готово» на клавиатуре или по кнопке OK, которая есть только
 * тогда, когда подтверждение кому-то нужно. hint/description2 — подсказка под полем.
 */
@Composable
fun textPref(
    title: String = "",
    key: String = title,
    defaultValue: String = "",
    text: String = defaultValue,
    value: String = text,
    description: String = "",
    summary: String = description,
    placeholder: String = "",
    hint: String = "",
    description2: String = hint,
    keyboardType: KeyboardType = KeyboardType.Text,
    showDiv: Boolean = true,
    onValueChanged: (String) -> Unit = {},
    onConfirm: ((String) -> Unit)? = null,
    onDone: ((String) -> Unit)? = onConfirm,
) {
    var current by remember(value) { mutableStateOf(value) }
    Column(Modifier.fillMaxWidth().then(rowPadding)) {
        OutlinedTextField(
            value = current,
            onValueChange = {
                current = it
                onValueChanged(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(key) },
            placeholder = if (placeholder.isNotEmpty()) ({ Text(placeholder) }) else null,
            supportingText = if (summary.isNotEmpty()) ({ Text(summary) }) else null,
            trailingIcon = if (onDone != null) ({
                TextButton(onClick = { onDone(current) }) { Text(stringResource(android.R.string.ok)) }
            }) else null,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke(current) }),
            singleLine = true,
        )
        if (description2.isNotEmpty()) Text(
            description2,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    if (showDiv) HorizontalDivider()
}

/** Кнопка с текстом key. */
@Composable
fun button(key: String, onBtnClick: () -> Unit) {
    Button(onClick = onBtnClick, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { Text(key) }
}

/**
 * Диалог входа: пользователь (подпись label, начальное значение initial) и пароль.
 * OK зовёт onClickOKBtn(логин, пароль), отмена и закрытие — onDismiss.
 * extendedErrorDescription на вид не влияет: ошибку входа показывает вызывающий.
 */
@Composable
fun loginAlertDialog(
    title: String = "",
    label: String = "",
    initial: String? = null,
    extendedErrorDescription: Boolean = false,
    onDismiss: () -> Unit = {},
    onClickOKBtn: (String, String) -> Unit = { _, _ -> },
) {
    // Not keyed on initial: a later change to initial does not reset a dialog already shown.
    var login by remember { mutableStateOf(initial.orEmpty()) }
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = login,
                    onValueChange = { login = it },
                    label = { Text(label) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Пароль") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onClickOKBtn(login, password) }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}
