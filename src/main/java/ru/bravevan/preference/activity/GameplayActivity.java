package ru.bravevan.preference.activity;

import androidx.appcompat.app.AppCompatActivity;

public class GameplayActivity extends AppCompatActivity {
}
