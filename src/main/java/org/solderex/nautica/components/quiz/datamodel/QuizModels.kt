/*
 * Extension functions convert quiz DTOs into domain models by copying fields across. The question
 * mapper also derives an answer type and turns the answer flagged correct into a position index
 * among its options.
 */
package org.solderex.nautica.components.quiz.datamodel

/**
 * Utils functions to map DTO objects into domain models
 */

fun QuizQuestionDto.toDomainModel(): QuizQuestion {
    // Check for True/False question type
    val trimmedAnswerTexts = answers.map { it.text.trim() }
    // A question is true/false only if one trimmed answer matches "Vero" and another matches
    // "Falso", ignoring case, so ["vero ", "Falso"] qualifies and ["Vero", "Forse"] does not.
    val isTrueFalse = trimmedAnswerTexts.any { it.equals("Vero", ignoreCase = true) } && trimmedAnswerTexts.any { it.equals("Falso", ignoreCase = true) }
    val answerType = if (isTrueFalse) AnswerType.TRUE_FALSE else AnswerType.MULTIPLE_CHOICE

    // correctIndex
    var correctIndex = -1
    val optionsList = mutableListOf<AnswerOption>()
    
    answers.forEachIndexed { index, answerDto ->
        if (answerDto.isCorrect) {
            // If several answers are flagged, the last one wins; with none flagged, the id stays
            // -1.
            correctIndex = index
        }
        optionsList.add(
            AnswerOption(
                id = index,
                text = answerDto.text
            )
        )
    }

    return QuizQuestion(
        id = id,
        questionText = questionText,
        answersListOptions = optionsList,
        correctAnswerId = correctIndex,
        imageName = imageName,
        answerType = answerType,
        explanation = explanation,
        topicId = topicId,
        topicName = topicName,
        topicImage = topicImage
    )
}

fun QuizTopicDto.toDomainModel(): QuizTopic {
    return QuizTopic(
        id = id,
        name = name,
        categoryId = categoryId,
        imageUrl = imageUrl,
        topicImage = topicImage
    )
}

fun StatisticCountDto.toDomainModel(): StatisticCount {
    return StatisticCount(
        topicId = topicId,
        categoryName = categoryName,
        topicName = topicName,
        total = total
    )
}
