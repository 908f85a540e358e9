/*
 * Shows a fixed-size Swing window that signs a player in, saves settings, and installs and starts
 * the "landalor" game version in a separate process. All data lives under a .landalor folder next
 * to the running jar, or under the working directory when no jar is found. The username, uuid and
 * access token are first read from config.json. A manual login or the startup token regeneration
 * replaces them, and validateInputs checks them before any launch. Slow work (authentication,
 * installation, the update check) runs on background threads. Those threads report through the
 * LauncherCallback methods, which pass every widget change to the event dispatch thread with
 * invokeLater.
 */
package com.landalor.launcher;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import unnamed.LauncherUpdater;
import unnamed.VersionInstaller;

/**
 * Minimal Swing GUI for the LandaLor launcher.
 */
public class LauncherGui extends JFrame implements LauncherCallback {
    /**
     * These controls are created by setupUI and its section builders. Worker threads reach them
     * only through invokeLater tasks.
     */
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JButton loginButton;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private JTextArea logArea;
    private JButton launchButton;
    private JComboBox<String> ramComboBox;

    /**
     * Each label must stay in the form "<n> GB". saveRamSetting gets n back by removing " GB", and
     * createSettingsSection matches the saved number by adding " GB".
     */
    private static final String[] ramOptions = {"1 GB", "2 GB", "3 GB", "4 GB", "6 GB", "8 GB", "12 GB", "16 GB"};
    /**
     * This list view exists so the saved RAM label can be checked with contains.
     */
    private static final List<String> ramOptionList = Arrays.asList(ramOptions);

    /**
     * These session credentials are overwritten by the constructor from config, then by login or
     * token regeneration. A launch is refused while any of them is null or empty.
     */
    private String username = "";
    private String uuid = "";
    private String accessToken = "";

    /**
     * One Config object is changed in place for the whole run. Each save writes all of it to
     * .landalor/config.json.
     */
    private Config config;
    /**
     * Set on the EDT by launchGame and cleared by the launch thread in its finally block. It stops
     * a second launch from starting while one is running.
     */
    private boolean launching = false;
    private final String scriptDirectory;
    /**
     * Stays null when the log file could not be opened. log then writes only to the text area.
     */
    private PrintWriter logWriter;
    private Path logFile;

    public LauncherGui() {
        super("LandaLor Launcher");
        // This must run first, because the config path, the log file and every later .landalor
        // path are built from it.
        scriptDirectory = getScriptDirectory();
        Path configPath = Paths.get(scriptDirectory, ".landalor", "config.json");
        // The config is loaded before setupUI because the username field and the RAM box read
        // their starting values from it.
        config = Config.load(configPath);
        this.username = config.getUsername();
        this.uuid = config.getUuid();
        this.accessToken = config.getAccessToken();
        // The log file is opened before the first log call so the startup lines reach the file.
        initLogFile();
        setupUI();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(700, 700);
        setLocationRelativeTo(null);
        setResizable(false);
        
        // Log startup info
        log("LandaLor Launcher started at " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // If initLogFile failed, logFile is null and this line shows "Log file: null".
        log("Log file: " + logFile);
    }

    /**
     * Creates .landalor/logs and opens a new file for this run, named
     * launcher_yyyy-MM-dd_HH-mm-ss.log. The name has one-second resolution.
     */
    private void initLogFile() {
        try {
            Path logsDir = Paths.get(scriptDirectory, ".landalor", "logs");
            Files.createDirectories(logsDir);
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            logFile = logsDir.resolve("launcher_" + timestamp + ".log");
            // Autoflush is on, so each println goes to disk at once and entries survive even if
            // the shutdown hook never runs.
            logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile.toFile())), true);
            logWriter.println("=== LandaLor Launcher Log ===");
            logWriter.println("Started: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            logWriter.println("=".repeat(50));
            logWriter.println();
            
            // Add shutdown hook to close writer
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (logWriter != null) {
                    logWriter.println();
                    logWriter.println("=== Launcher Shutdown ===");
                    logWriter.close();
                }
            }));
        } catch (IOException e) {
            // Both fields are cleared so the launcher keeps running with logging to the text area
            // only.
            System.err.println("Failed to initialize log file: " + e.getMessage());
            logFile = null;
            logWriter = null;
        }
    }

    /**
     * Finds the folder that holds the running jar. When the code source is a classes directory,
     * isFile is false and the working directory is used. Any exception along the way also falls
     * back to the working directory.
     */
    private String getScriptDirectory() {
        try {
            // toURI().getPath() decodes escaped characters such as %20, so folder names with
            // spaces give a real path.
            String jarPath = LauncherGui.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File jarFile = new File(jarPath);
            if (jarFile.isFile()) {
                return jarFile.getParent();
            } else {
                return System.getProperty("user.dir");
            }
        } catch (Exception e) {
            return System.getProperty("user.dir");
        }
    }

    /**
     * Gives the absolute .landalor path under scriptDirectory. It falls back to a path relative to
     * the working directory only when scriptDirectory is null or empty.
     */
    private String getMinecraftDirectory() {
        if (scriptDirectory != null && !scriptDirectory.isEmpty()) {
            return Paths.get(scriptDirectory, ".landalor").toString();
        }
        return ".landalor";
    }

    private void setupUI() {
        JPanel mainPanel = new JPanel();
        // The sections are stacked from top to bottom in the order they are added below.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Title
        JLabel titleLabel = new JLabel("LandaLor Launcher");
        titleLabel.setFont(new Font("Helvetica", Font.BOLD, 16));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainPanel.add(titleLabel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));

        // Login section
        JPanel loginPanel = createLoginSection();
        mainPanel.add(loginPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        // Settings section
        mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        JPanel settingsPanel = createSettingsSection();
        mainPanel.add(settingsPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));

        // Progress bar
        progressBar = new JProgressBar(0, 100);
        progressBar.setPreferredSize(new Dimension(400, 20));
        // The unbounded width with a fixed height of 20 lets BoxLayout stretch the bar across the
        // window without making it taller.
        progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        mainPanel.add(progressBar);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        // Status label
        statusLabel = new JLabel("Ready");
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainPanel.add(statusLabel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        // Log area
        JLabel logLabel = new JLabel("Log:");
        logLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(logLabel);
        
        logArea = new JTextArea(8, 55);
        logArea.setEditable(false);
        logArea.setFont(new Font("Courier", Font.PLAIN, 11));
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(logScroll);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));

        // Launch button and logs folder button
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        launchButton = new JButton("Launch Minecraft");
        // Clicks run on the EDT. launchGame does the checks there and moves the actual work to a
        // new thread.
        launchButton.addActionListener(e -> launchGame());
        buttonPanel.add(launchButton);
        
        JButton logsButton = new JButton("Open Logs Folder");
        logsButton.addActionListener(e -> openLogsFolder());
        buttonPanel.add(logsButton);
        
        mainPanel.add(buttonPanel);

        add(mainPanel);
    }
    
    /**
     * The directory is created first so Desktop.open gets a folder that exists, even before any
     * log has been written there.
     */
    private void openLogsFolder() {
        try {
            Path logsDir = Paths.get(scriptDirectory, ".landalor", "logs");
            Files.createDirectories(logsDir);
            Desktop.getDesktop().open(logsDir.toFile());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Failed to open logs folder: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private JPanel createLoginSection() {
        JPanel panel = new JPanel(new GridBagLayout());
        // One constraints object is reused for every add. GridBagLayout copies it when a component
        // is added, so later changes to gbc leave earlier components where they are.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;

        // Login header
        JLabel loginHeader = new JLabel("Login");
        loginHeader.setFont(new Font("Helvetica", Font.BOLD, 11));
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 3;
        panel.add(loginHeader, gbc);

        // Reset gridwidth
        gbc.gridwidth = 1;

        // Username
        gbc.gridy = 1; gbc.gridx = 0;
        panel.add(new JLabel("Login Username:"), gbc);
        usernameField = new JTextField(30);
        // Only the username is filled in from config; the password field always starts empty.
        usernameField.setText(config.getUsername());
        gbc.gridx = 1;
        panel.add(usernameField, gbc);

        // Password
        gbc.gridy = 2; gbc.gridx = 0;
        panel.add(new JLabel("Password:"), gbc);
        passwordField = new JPasswordField(30);
        gbc.gridx = 1;
        panel.add(passwordField, gbc);

        // Login button
        loginButton = new JButton("Login");
        loginButton.addActionListener(e -> doLogin());
        // The Login button goes in column 2 of the password row, which is why the header spans
        // three columns.
        gbc.gridx = 2;
        panel.add(loginButton, gbc);

        return panel;
    }

    private JPanel createSettingsSection() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;

        // Settings header
        JLabel settingsHeader = new JLabel("Game Settings");
        settingsHeader.setFont(new Font("Helvetica", Font.BOLD, 11));
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        panel.add(settingsHeader, gbc);

        // Reset gridwidth
        gbc.gridwidth = 1;

        // Version (fixed)
        gbc.gridy = 1; gbc.gridx = 0;
        panel.add(new JLabel("Version:"), gbc);
        gbc.gridx = 1;
        panel.add(new JLabel("landalor"), gbc);

        // Game Directory
        gbc.gridy = 2; gbc.gridx = 0;
        panel.add(new JLabel("Game Directory:"), gbc);
        gbc.gridx = 1;
        panel.add(new JLabel(".landalor"), gbc);

        // RAM Allocation
        gbc.gridy = 3; gbc.gridx = 0;
        panel.add(new JLabel("Allocated RAM:"), gbc);
        ramComboBox = new JComboBox<>(ramOptions);
        // A saved value of 4 becomes "4 GB", which is in the list and gets selected. A saved 5
        // becomes "5 GB", which is not, so "2 GB" is shown and the config is set to 2 in memory
        // until the next save.
        String savedRam = config.getAllocatedRam() + " GB";
        if (ramOptionList.contains(savedRam)) {
            ramComboBox.setSelectedItem(savedRam);
        } else {
            ramComboBox.setSelectedItem("2 GB");
            config.setAllocatedRam(2);
        }
        // The listener is added after the first selection. That keeps the setSelectedItem calls
        // above from triggering a save and a log entry while the window is still being built.
        ramComboBox.addActionListener(e -> saveRamSetting());
        gbc.gridx = 1;
        panel.add(ramComboBox, gbc);

        return panel;
    }

    private void saveRamSetting() {
        String selected = (String) ramComboBox.getSelectedItem();
        if (selected != null) {
            try {
                // "12 GB" becomes "12" and then 12. The whole config is saved right away, not only
                // the RAM value.
                int ram = Integer.parseInt(selected.replace(" GB", ""));
                config.setAllocatedRam(ram);
                Path landalorDir = Paths.get(scriptDirectory, ".landalor");
                config.save(landalorDir.resolve("config.json"));
                log("RAM allocation set to " + ram + " GB");
            } catch (NumberFormatException e) {
                log("Invalid RAM format: " + selected);
            } catch (IOException e) {
                log("Failed to save RAM setting: " + e.getMessage());
            }
        }
    }

    @Override
    public void log(String message) {
        // Only the file line gets the HH:mm:ss timestamp. The text area shows the bare message.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        String logEntry = "[" + timestamp + "] " + message;
        
        // Always write to file
        if (logWriter != null) {
            // The file write happens on the calling thread, which may be a worker thread, while
            // the text area update waits for the EDT.
            logWriter.println(logEntry);
        }
        
        // Update GUI on EDT
        SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            // Moving the caret to the end of the document scrolls the area so the newest line is
            // visible.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    @Override
    public void setStatus(String status) {
        // Worker threads may call this; the label change waits for the EDT.
        SwingUtilities.invokeLater(() -> statusLabel.setText(status));
    }

    @Override
    public void setProgress(int progress) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(progress));
    }

    @Override
    public void setMax(int max) {
        // Values passed to setProgress are read against the last maximum set here. launchProcess
        // uses the milestones 10, 70, 80 and 100.
        SwingUtilities.invokeLater(() -> progressBar.setMaximum(max));
    }

    /**
     * Runs on the EDT. An empty field shows a dialog and stops. Otherwise the button is disabled
     * and authentication runs on a new thread. Every outcome is sent back through invokeLater, and
     * both loginSuccess and loginError turn the button back on.
     */
    private void doLogin() {
        String usernameOrEmail = usernameField.getText().trim();
        // The char array becomes a String so the worker lambda can capture it and it can later be
        // stored in config.
        String password = new String(passwordField.getPassword());

        if (usernameOrEmail.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter your login username", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (password.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter your password", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        loginButton.setEnabled(false);
        setStatus("Authenticating...");
        log("Authenticating...");

        Thread loginThread = new Thread(() -> {
            try {
                // The server address comes from the landalor.authServer system property, with a
                // built-in default when the property is unset.
                Auth.AuthResult result = Auth.authenticate(System.getProperty("landalor.authServer", "https://auth.example"),
                        usernameOrEmail, password);
                // The password is passed along so autoSaveCredentials can store it for
                // autoRegenerateToken on later starts.
                SwingUtilities.invokeLater(() -> loginSuccess(result, password));
            } catch (Auth.AuthenticationException e) {
                SwingUtilities.invokeLater(() -> {
                    loginError(e.getMessage());
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    loginError("Unexpected error: " + e.getMessage());
                });
            }
        });
        loginThread.start();
    }

    private void loginSuccess(Auth.AuthResult result, String password) {
        // The session fields are set before autoSaveCredentials runs, because that method copies
        // them into the config.
        username = result.getUsername();
        uuid = result.getUuid();
        accessToken = result.getAccessToken();

        setStatus("Login successful!");
        log("Logged in as " + result.getUsername());
        log("UUID: " + result.getUuid());
        log("Access token received");

        // Clear password field for security
        passwordField.setText("");

        // Auto-save credentials
        autoSaveCredentials(password);

        loginButton.setEnabled(true);
        JOptionPane.showMessageDialog(this,
                "Logged in as " + result.getUsername() + "!\nCredentials saved automatically.",
                "Login Successful",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Copies the current session fields and the given password into config, then writes
     * config.json. A write failure is only logged.
     */
    private void autoSaveCredentials(String password) {
        // Update config with current credentials
        config.setUuid(uuid);
        config.setUsername(username);
        config.setAccessToken(accessToken);
        config.setPassword(password);

        // Save to file
        try {
            Path landalorDir = Paths.get(scriptDirectory, ".landalor");
            config.save(landalorDir.resolve("config.json"));
            log("Credentials saved automatically");
        } catch (IOException e) {
            log("Failed to auto-save credentials: " + e.getMessage());
            // Don't show error to user - this is background operation
        }
    }

    private void loginError(String error) {
        setStatus("Login failed");
        log("Login failed: " + error);
        loginButton.setEnabled(true);
        JOptionPane.showMessageDialog(this, error, "Login Failed", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Checks username, then uuid, then token, and shows a dialog only for the first one missing.
     * Values loaded from config at startup pass these checks without a new login.
     */
    private boolean validateInputs() {
        if (username == null || username.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please login first to get your credentials", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (uuid == null || uuid.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please login first to get your UUID", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (accessToken == null || accessToken.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please login first to get your access token", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    private void launchGame() {
        // The flag is tested and set here on the EDT before the thread starts, so a quick second
        // click returns at once.
        if (launching) return;
        if (!validateInputs()) return;

        launching = true;
        launchButton.setEnabled(false);
        // This is called directly rather than through setProgress because launchGame already runs
        // on the EDT.
        progressBar.setValue(0);

        Thread launchThread = new Thread(this::launchProcess);
        launchThread.start();
    }

    /**
     * Runs on its own thread: install, save config, check that the version and its client jar
     * exist, build the command, start the game. Any exception becomes a status line, a log line
     * and an error dialog. finally always clears the launch flag and turns the button back on.
     */
    private void launchProcess() {
        try {
            String minecraftDir = getMinecraftDirectory();
            String version = "landalor";
            Map<String, String> libraryReplacements = config.getLibraryReplacements();

            Path mcDir = Paths.get(minecraftDir);
            Files.createDirectories(mcDir);
            // The directory is created first so it exists before markHidden acts on it.
            VersionInstaller.markHidden(mcDir);

            VersionInstaller installer = new VersionInstaller(minecraftDir);
            // A non-empty map from config replaces the installer's replacement entries. When the
            // map is null or empty, the installer keeps its own entries.
            if (libraryReplacements != null && !libraryReplacements.isEmpty()) {
                installer.replacements.clear();
                if (libraryReplacements != null) {
                    installer.replacements.putAll(libraryReplacements);
                }
                log("Using " + libraryReplacements.size() + " custom library replacement(s)");
            }

            // Install version
            setStatus("Downloading and installing...");
            log("Installing Minecraft " + version + "...");
            setProgress(10);

            // The config is saved right after this call, so any values installVersion records on
            // it are kept.
            installer.installVersion(version, this, config.getPatchZipHash(), config);

            // Save updated config
            try {
                config.save(Paths.get(scriptDirectory, ".landalor").resolve("config.json"));
            } catch (IOException e) {
                log("Failed to save config: " + e.getMessage());
            }

            setProgress(70);
            log("Version " + version + " installed!");

            // Verify installation
            setStatus("Verifying files...");
            log("Verifying game files...");

            List<Map<String, Object>> versions = installer.listVersions();
            // Installation counts as done only if listVersions has an entry whose "id" is
            // "landalor".
            boolean found = versions.stream().anyMatch(v -> version.equals(v.get("id")));
            if (!found) {
                throw new Exception("Version " + version + " not found after installation!");
            }

            // The client jar is expected at versions/landalor/landalor.jar under the game
            // directory.
            Path clientJar = Paths.get(minecraftDir, "versions", version, version + ".jar");
            if (!Files.exists(clientJar)) {
                throw new Exception("Client JAR not found: " + clientJar);
            }

            setProgress(80);
            log("Verification complete!");

            // Launch game
            setStatus("Launching Minecraft...");
            log("Launching as " + username + "...");

            // Defaults are put in first. The username, uuid, token and jvmArguments keys are then
            // overwritten below, because put replaces an earlier value.
            Map<String, Object> launcherConfig = new HashMap<String, Object>();
            launcherConfig.put("username", "Player");
            launcherConfig.put("uuid", "0");
            launcherConfig.put("token", "0");
            launcherConfig.put("userType", "msa");
            launcherConfig.put("versionType", "release");
            launcherConfig.put("jvmArguments", Arrays.asList("-Xmx2G", "-Xms512M"));

            // Override with actual values
            launcherConfig.put("username", username);
            launcherConfig.put("uuid", uuid);
            launcherConfig.put("token", accessToken);

            // Get allocated RAM from config and apply it
            int allocatedRam = config.getAllocatedRam();
            // A saved RAM value of 4 gives "-Xmx4G" with "-Xms512M", replacing the earlier
            // "-Xmx2G" default.
            launcherConfig.put("jvmArguments", Arrays.asList("-Xmx" + allocatedRam + "G", "-Xms512M"));
            log("Using " + allocatedRam + " GB RAM allocation");

            List<String> cmd = installer.buildLaunchArguments(version, launcherConfig);

            ProcessBuilder pb = new ProcessBuilder(cmd);
            // The game process starts with the game directory as its working directory.
            pb.directory(new File(minecraftDir));
            // The game writes to the launcher's console, as no one reads a pipe of its output
            pb.inheritIO();
            // The Process handle is not kept and the launcher does not wait for it. Progress 100
            // means the process was started, not that the game has loaded.
            pb.start();

            setProgress(100);
            setStatus("Minecraft launched!");
            log("Minecraft is now running!");

        } catch (Exception e) {
            // The message is copied into a local variable so the dialog lambda can capture it.
            String errorMsg = e.getMessage();
            setStatus("Error occurred");
            log("Error: " + errorMsg);

            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(LauncherGui.this, errorMsg, "Launch Error", JOptionPane.ERROR_MESSAGE);
            });
        } finally {
            launching = false;
            SwingUtilities.invokeLater(() -> launchButton.setEnabled(true));
        }
    }

    /**
     * Called from main on the EDT after the window is shown. Both a saved password and a saved
     * username are required, or it logs a note and returns. On success it replaces the session
     * fields and saves the new token, uuid and username; the stored password is left as it is.
     */
    private void autoRegenerateToken() {
        String storedPassword = config.getPassword();
        String storedUsername = config.getUsername();

        if (storedPassword == null || storedPassword.isEmpty()) {
            log("No saved password - manual login required");
            return;
        }

        if (storedUsername == null || storedUsername.isEmpty()) {
            log("No saved username - manual login required");
            return;
        }

        log("Attempting automatic token regeneration...");
        setStatus("Regenerating token...");

        // The thread is a daemon so a slow authentication never keeps the JVM running after the
        // window closes.
        Thread tokenThread = new Thread(() -> {
            try {
                Auth.AuthResult result = Auth.authenticate(System.getProperty("landalor.authServer", "https://auth.example"),
                        storedUsername, storedPassword);
                SwingUtilities.invokeLater(() -> {
                    username = result.getUsername();
                    uuid = result.getUuid();
                    accessToken = result.getAccessToken();

                    // Update config with new token
                    config.setAccessToken(accessToken);
                    config.setUuid(uuid);
                    config.setUsername(username);

                    // Save to file
                    try {
                        Path landalorDir = Paths.get(scriptDirectory, ".landalor");
                        config.save(landalorDir.resolve("config.json"));
                    } catch (IOException e) {
                        log("Failed to save updated token: " + e.getMessage());
                    }

                    log("Token regenerated successfully for " + username);
                    setStatus("Ready - logged in as " + username);
                });
            } catch (Auth.AuthenticationException e) {
                SwingUtilities.invokeLater(() -> {
                    log("Auto token regeneration failed: " + e.getMessage());
                    log("Please login manually");
                    setStatus("Ready - login required");
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    log("Auto token regeneration error: " + e.getMessage());
                    setStatus("Ready");
                });
            }
        }, "auto-token-regen");
        tokenThread.setDaemon(true);
        tokenThread.start();
    }

    /**
     * Looks for an update on a daemon thread; findUpdate gives a file path or null. If a file is
     * found, the user is asked on the EDT. Yes applies the update and No deletes the file. The
     * updater gets this window as its callback.
     */
    private void checkForLauncherUpdates() {
        log("Checking for launcher updates...");
        setStatus("Checking for updates...");
        Thread updateThread = new Thread(() -> {
            LauncherUpdater updater = new LauncherUpdater(scriptDirectory, this);
            Path updateFile = updater.findUpdate();
            if (updateFile != null) {
                SwingUtilities.invokeLater(() -> {
                    int confirm = JOptionPane.showConfirmDialog(LauncherGui.this, 
                        "A new version of the launcher is available.\nWould you like to update now?", 
                        "Update Available", 
                        JOptionPane.YES_NO_OPTION, 
                        JOptionPane.QUESTION_MESSAGE);
                        
                    if (confirm == JOptionPane.YES_OPTION) {
                        log("Applying launcher update...");
                        setStatus("Updating launcher...");
                        // applyUpdate runs on the EDT inside the dialog task, so the window stops
                        // responding until it returns.
                        updater.applyUpdate(updateFile);
                    } else {
                        log("Update postponed by user");
                        setStatus("Ready");
                        try {
                            Files.deleteIfExists(updateFile);
                        } catch (Exception e) {
                            log("Warning: Failed to clean up update file: " + e.getMessage());
                        }
                    }
                });
            } else {
                SwingUtilities.invokeLater(() -> setStatus("Ready"));
            }
        }, "launcher-update-check");
        updateThread.setDaemon(true);
        updateThread.start();
    }

    /**
     * The system look and feel is set before any component exists so every control uses it. If
     * setting it fails, the default look and feel stays in place.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // Ignore
        }

        // The window is built and shown on the EDT. Token regeneration and the update check then
        // run at the same time, and whichever finishes last sets the final status text.
        SwingUtilities.invokeLater(() -> {
            LauncherGui gui = new LauncherGui();
            gui.setVisible(true);
            // Auto-regenerate token on startup if password is stored
            gui.autoRegenerateToken();
            // Check for launcher updates in the background
            gui.checkForLauncherUpdates();
        });
    }
}
